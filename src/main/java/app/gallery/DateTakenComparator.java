/*
 * Orders media items by date taken, newest first: comparing the second item's value with the
 * first's reverses the natural order, so 200 sorts before 100.
 */
package app.gallery;

import app.model.MediaStoreData;

import java.util.Comparator;

public class DateTakenComparator implements Comparator
{
    public DateTakenComparator(MediaLoader mediaLoader) {
    }

    @Override
    public int compare(Object o1, Object o2)
    {
        final MediaStoreData item1 = (MediaStoreData) o1;
        final MediaStoreData item2 = (MediaStoreData) o2;
        return Long.valueOf(item2.dateTaken).compareTo(item1.dateTaken);
    }
}
