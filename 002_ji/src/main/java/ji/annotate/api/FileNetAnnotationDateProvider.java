/*
 * Declares one hook that converts a java.util.Date into the date string written with annotations.
 */
package ji.annotate.api;

import java.util.Date;

public interface FileNetAnnotationDateProvider {

    /**
     * The string format is left to each implementation.
     */
    public String toFileNetDateString(Date date);
}
