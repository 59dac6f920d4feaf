/*
 * Shows one scanned page after processing and lets the user recrop, rotate, change the filter,
 * toggle distortion correction or validate the page. The page and scan configuration are packed
 * into arguments by newInstance and read back in onCreate; every action then works on that shared
 * page object. Rotation, filter changes and the distortion toggle run PageProcessor on a Bolts
 * background task while the progress bar shows, then reload the enhanced image on the UI thread. A
 * failed run ends the ScanActivity with the error.
 */
package com.zalmerex.scanflow;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import bolts.Task;

import com.zalmerex.core.FilterType;
import com.zalmerex.core.ZalmeRex;
import com.zalmerex.core.ProcessingException;
import com.zalmerex.core.RotationAngle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Fragment that displays the post processed image with actions such as rotating or changing the image filter. */
public class PostProcessingFragment extends Fragment {

  private ImageStore imageStore;
  private PageProcessor pageProcessor;

  private ImageView imageView;

  private ImageView recropButton;
  private ImageView rotationButton;
  private ImageView editFilterButton;
  private ImageView distortionCorrectionButton;
  private Button validateButton;
  private ProgressBar progressBar;

  private Page page;
  private ScanConfiguration scanConfiguration;

  /**
   * Used only by displayScan to decode image files scaled to the window for the image view.
   */
  private final BitmapLoader bitmapLoader = new BitmapLoader();

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Both keys must match those written in newInstance; requireArguments throws if the fragment
    // was built without arguments.
    page = requireArguments().getParcelable("page");
    scanConfiguration = (ScanConfiguration) requireArguments().getSerializable("scanConfiguration");
    imageStore = new ImageStore(requireContext());
    pageProcessor = new PageProcessor(requireContext());
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.post_processing_fragment, container, false);

    imageView = rootView.findViewById(R.id.image_view);

    recropButton = rootView.findViewById(R.id.recrop_button);
    recropButton.setOnClickListener(v -> recrop());
    rotationButton = rootView.findViewById(R.id.rotate_left_button);
    rotationButton.setOnClickListener(v -> rotateLeft());
    editFilterButton = rootView.findViewById(R.id.edit_filter_button);
    editFilterButton.setOnClickListener(v -> changeEnhancement());
    distortionCorrectionButton = rootView.findViewById(R.id.distortion_correction_button);
    distortionCorrectionButton.setOnClickListener(v -> toggleDistortionCorrection());
    validateButton = rootView.findViewById(R.id.validate_button);
    validateButton.setOnClickListener(v -> validatePage());
    progressBar = rootView.findViewById(R.id.progress_bar);

    initializeButtons();
    applyCustomStyle();
    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The icon is refreshed on every resume because the page flag may have changed while another
    // fragment was shown, such as after a recrop.
    updateDistortionCorrectionButton();

    // The original image is shown at once so the screen is not empty while enhance runs;
    // displayEnhancedScan replaces it when processing ends.
    displayScan(imageStore.getOriginalImage(page));
    // Validation stays off until the first enhancement's continuation runs, which happens whether
    // processing succeeded or failed, because continueWith ignores faults.
    validateButton.setEnabled(false);
    enhance().continueWith(this::enableValidateButton, Task.UI_THREAD_EXECUTOR, null);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    // For this request code the top back stack entry is popped before the result is passed to the
    // superclass.
    if (requestCode == 12) {
      // Pop the top entry of the back stack
      FragmentManager fragmentManager = getParentFragmentManager();
      fragmentManager.popBackStack();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  private ScanActivity getScanActivity() {
    // The cast throws ClassCastException if the host activity is not a ScanActivity.
    return (ScanActivity) getActivity();
  }

  private void initializeButtons() {
    // Each optional button is hidden unless its action is listed in the configuration; the recrop
    // and validate buttons keep their layout visibility.
    rotationButton.setVisibility(scanConfiguration.postProcessingActions.contains(ScanConfiguration.Action.ROTATE) ? View.VISIBLE : View.GONE);
    editFilterButton.setVisibility(scanConfiguration.postProcessingActions.contains(ScanConfiguration.Action.EDIT_FILTER) ? View.VISIBLE : View.GONE);
    distortionCorrectionButton.setVisibility(scanConfiguration.postProcessingActions.contains(ScanConfiguration.Action.CORRECT_DISTORTION) ? View.VISIBLE : View.GONE);
  }

  private void applyCustomStyle() {
    ViewUtils.applyColor(recropButton, scanConfiguration.foregroundColor, scanConfiguration.backgroundColor);
    ViewUtils.applyColor(rotationButton, scanConfiguration.foregroundColor, scanConfiguration.backgroundColor);
    ViewUtils.applyColor(editFilterButton, scanConfiguration.foregroundColor, scanConfiguration.backgroundColor);
    ViewUtils.applyColor(distortionCorrectionButton, scanConfiguration.foregroundColor, scanConfiguration.backgroundColor);
    ViewUtils.applyColor(validateButton, scanConfiguration.foregroundColor, scanConfiguration.backgroundColor);
    ViewUtils.applyColor(progressBar, scanConfiguration.foregroundColor);
  }

  private void displayScan(File scanFile) {
    // The loaded bitmap is applied in a continuation on the UI thread, because views may only be
    // touched there.
    bitmapLoader
        .loadFullScreenBitmap(scanFile.getAbsolutePath(), requireActivity().getWindowManager())
        .continueWith(this::displayLoadedBitmap, Task.UI_THREAD_EXECUTOR);
  }

  private Object displayLoadedBitmap(Task<Bitmap> result) {
    imageView.setImageBitmap(result.getResult());
    imageView.invalidate();
    return null;
  }

  private void displayEnhancedScan() {
    File fileToRead = imageStore.getEnhancedImage(page);
    displayScan(fileToRead);
  }

  private void validatePage() {
    getScanActivity().onPostProcessingFragmentFinished(page);
  }

  private void changeEnhancement() {
    // -1 leaves no row checked; otherwise the ordinal is the dialog row, because getLabels lists
    // values() in declaration order, so COLOR with ordinal 3 checks the fourth row.
    int selectedIndex = page.getFilterType() == null ? -1 : Filter.fromType(page.getFilterType()).ordinal();
    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.gssdk_filter_instructions)
        .setSingleChoiceItems(Filter.getLabels(requireContext()), selectedIndex, (dialog, which) -> {
          // which indexes values() in the same order as the labels shown.
          FilterType filterType = Filter.values()[which].type;
          page.setFilterType(filterType);
          // The dialog closes right away while processing continues in the background; the
          // returned task is not awaited here.
          enhance();
          dialog.dismiss();
        })
        .show();
  }

  private Void runProcessing() throws ProcessingException {
    pageProcessor.processPage(page, true);
    return null;
  }

  private Task<Void> enhance() {
    // First, check if we need to use the default filter.
    if (page.getFilterType() == null && scanConfiguration.defaultFilter != null) {
      page.setFilterType(scanConfiguration.defaultFilter.toFilterType());
    }
    return performOperationAndReloadImage(this::runProcessing);
  }

  private Object enableValidateButton(Task<Void> result) {
    validateButton.setEnabled(true);
    return null;
  }

  private Void onEnhancementFinished(Task<Void> result) {
    progressBar.setVisibility(View.GONE);

    // The progress bar is already hidden at this point, whatever the outcome.
    if (result.isFaulted()) {
      ScanActivity activity = getScanActivity();
      activity.finishWithError(result.getError());
    } else {
      displayEnhancedScan();
    }
    return null;
  }

  // region Operations

  /**
   * Runs an operation in the background while showing the progress bar, then displays the enhanced image.
   *
   * <p>If the operation fails, the scan activity is finished with the error.
   *
   * @param callable The operation to run.
   */
  private Task<Void> performOperationAndReloadImage(Callable<Void> callable) {
    // This runs on the calling UI thread before the background work starts.
    progressBar.setVisibility(View.VISIBLE);
    return Task
        .callInBackground(callable)
        .continueWith(this::onEnhancementFinished, Task.UI_THREAD_EXECUTOR, null);
  }

  private void rotateLeft() {
    // While a rotation is running the button is disabled so a second click cannot start another
    // rotation of the same file; enableRotationButton turns it back on after success or failure.
    rotationButton.setEnabled(false);
    performOperationAndReloadImage(() -> rotatePage(RotationAngle.ROTATION_90_CCW))
        .continueWith(this::enableRotationButton, Task.UI_THREAD_EXECUTOR, null);
  }

  private Object enableRotationButton(Task<Void> _ignored) {
    rotationButton.setEnabled(true);
    return null;
  }

  private Void rotatePage(RotationAngle angle) throws ProcessingException, IOException {
    // The original file is both source and target, so it is rotated in place and each click adds
    // another 90° counter-clockwise turn; four clicks bring it back to the starting orientation.
    ZalmeRex.rotateImage(
        imageStore.getOriginalImage(page).getAbsolutePath(),
        imageStore.getOriginalImage(page).getAbsolutePath(),
        angle);
    // Once the image has been rotated, we also need to rotate the crop rectangle
    // so it will apply on the original image in the exact same way.
    if (page.getQuadrangle() != null) {
      // The crop quadrangle is turned by the same angle so it still frames the same content on the
      // rotated original.
      page.setQuadrangle(page.getQuadrangle().rotate(angle));
    }
    // Reprocessing rebuilds the enhanced image from the rotated original and quadrangle.
    pageProcessor.processPage(page, true);
    return null;
  }

  private void recrop() {
    // The border detection screen replaces this fragment and is added to the back stack, so
    // returning resumes this fragment, and onResume then reprocesses the page.
    BorderDetectionFragment borderDetectionFragment =
        BorderDetectionFragment.newInstance(page, scanConfiguration, this);
    FragmentManager fragmentManager = getParentFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    fragmentTransaction.replace(R.id.container, borderDetectionFragment);
    // Add the transaction to the back stack
    fragmentTransaction.addToBackStack(null);
    fragmentTransaction.commit();
  }

  private void toggleDistortionCorrection() {
    // The flag is flipped first so the icon update and the reprocessing both see the new value.
    page.setDistortionCorrectionEnabled(!page.isDistortionCorrectionEnabled());
    updateDistortionCorrectionButton();
    enhance();
  }

  private void updateDistortionCorrectionButton() {
    distortionCorrectionButton.setImageResource(page.isDistortionCorrectionEnabled() ?  R.drawable.ic_grid_on_white_24dp : R.drawable.ic_grid_off_white_24dp);
  }
  //endregion

  /** List possible filter options available for processing. */
  public enum Filter {
    NONE(R.string.gssdk_filter_none, FilterType.NONE),
    BLACK_WHITE(R.string.gssdk_filter_black_and_white, FilterType.BLACK_WHITE),
    MONOCHROME(R.string.gssdk_filter_monochrome, FilterType.MONOCHROME),
    COLOR(R.string.gssdk_filter_color, FilterType.COLOR),
    PHOTO(R.string.gssdk_filter_photo, FilterType.PHOTO);

    private final int label;
    private final FilterType type;

    Filter(int label, FilterType type) {
      this.label = label;
      this.type = type;
    }

    /**
     * This is a linear search over the constants; any FilterType without a matching entry,
     * including null, throws IllegalArgumentException, which is why changeEnhancement checks for
     * null first.
     */
    public static Filter fromType(FilterType type) {
      for (Filter filter : values()) {
        if (filter.type == type) {
          return filter;
        }
      }
      throw new IllegalArgumentException();
    }

    /**
     * The labels come out in declaration order, so label index i belongs to values()[i].
     */
    public static CharSequence[] getLabels(Context context) {
      List<CharSequence> labels = new ArrayList<>();
      for (Filter filter : values()) {
        labels.add(context.getString(filter.label));
      }
      return labels.toArray(new CharSequence[0]);
    }
  }

  @NonNull
  public static PostProcessingFragment newInstance(
      @NonNull Page page, @NonNull ScanConfiguration scanConfiguration) {
    // The page goes in as a Parcelable and the configuration as a Serializable under the keys
    // onCreate expects.
    Bundle args = new Bundle();
    args.putParcelable("page", page);
    args.putSerializable("scanConfiguration", scanConfiguration);
    PostProcessingFragment fragment = new PostProcessingFragment();
    fragment.setArguments(args);
    return fragment;
  }
}
