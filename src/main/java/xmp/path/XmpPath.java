package xmp.path;

import java.util.ArrayList;
import java.util.List;

/**
 * A path made of {@link PathSegment}s.
 */
public class XmpPath
{
	/** a list with {@link PathSegment}s * */
	public List segments = new ArrayList(5);

	/**
	 * Access to a specific segment.
	 * 
	 * @param index
	 *          the segment index
	 * @return Returns the segment.
	 */
	public PathSegment getSegment(final int index)
	{
		return (PathSegment) segments.get(index);
	}

	/**
	 * @return Returns the number of segments.
	 */
	public int segmentCount()
	{
		return segments.size();
	}

	/**
	 * Joins the segments from index 1 on; a '/' is added before each segment
	 * whose kind is 1 or 2.
	 *
	 * @return Returns the path as a string.
	 */
	@Override
	public String toString()
	{
		// Segment 0 is never printed. A '/' goes before each later segment of kind 1 or 2, never
		// before the first printed one.
		final StringBuffer result = new StringBuffer();
		// start with "#1" (the first segment with an index > 0) and not with "#0"
		for (int i = 1; i < segmentCount(); i++)
		{
			final PathSegment segment = getSegment(i);
			result.append(segment);
			if (i < (segmentCount()-1))
			{
				// is there one more?
				PathSegment nextSegment = getSegment(i+1);
				// For example, segments x, "a" (kind 1), "b" (kind 1) and "[1]" (kind 3) give
				// "a/b[1]".
				if (nextSegment.kind == 1 || nextSegment.kind == 2)
				{
					result.append('/');
				}
			}
		}
		return result.toString();
    }
}
