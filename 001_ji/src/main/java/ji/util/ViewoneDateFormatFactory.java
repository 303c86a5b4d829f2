/*
 * Supplies a ViewoneDateFormat, preferring a class registered through the testing setter, then the
 * first ServiceLoader provider, then an HttpSimpleViewoneDateFormat fallback. The registered class
 * is static state shared by every later call until it is set back to null.
 */
package ji.util;

import java.util.Iterator;
import java.util.ServiceLoader;

public class ViewoneDateFormatFactory {

    private static Class<? extends ViewoneDateFormat> dateFormatterForTestingClass;
    
    final static String name = ViewoneDateFormat.class.getName();

    final static public ViewoneDateFormat getHttpDateFormatter() {

        // For testing only
        try {
            if (dateFormatterForTestingClass != null) {
                // A failure creating this instance, such as a missing no-argument constructor, is
                // swallowed so the normal lookup below runs.
                return (ViewoneDateFormat) dateFormatterForTestingClass.newInstance();
            }
        }
        catch (Throwable e) {/*ignore*/}


        // A new loader is built on each call, so each call gets a fresh provider instance.
        ServiceLoader<ViewoneDateFormat> dateFormatLoader = ServiceLoader.<ViewoneDateFormat>load(ViewoneDateFormat.class,
                                                                                                  ViewoneDateFormat.class.getClassLoader());

        if (dateFormatLoader != null) {
           Iterator<ViewoneDateFormat> iter = dateFormatLoader.iterator();
    
            if (iter.hasNext()) {
                    return iter.next();
                }
                else{
                    System.err.println(name + " service cannot be found");
                }
        }
        else{
            System.err.println("ServiceLoader cannot be found");        
        }
        
        return new HttpSimpleViewoneDateFormat();
    }


    /* For testing only */
    public static void setTestingDateFormatterClassForTestingOnly(Class<? extends ViewoneDateFormat> aProvider){
        dateFormatterForTestingClass=aProvider;
    }




}
