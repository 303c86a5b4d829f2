package valritor.io;

import java.util.HashMap;

public class CustomClassLoaderJarFactory {
    // freehep shapes
    private final static CustomClassLoaderClasses freehep = new CustomClassLoaderClasses("freehep", "galranix-ext1.jar", new String[] {"org/freehep/*"}, null, CustomClassLoaderClasses.JAR_ALLOW_OVERRIDE_FROM_CLASSPATH,null);
    // jfreechart
    private final static CustomClassLoaderClasses jfreechart = new CustomClassLoaderClasses("jfreechart", "galranix-ext2.jar", new String[] {"com/keypoint/PngEncoder", "org/jfree/*"}, null, CustomClassLoaderClasses.JAR_ALLOW_OVERRIDE_FROM_CLASSPATH,null);
    // bouncycastle
    private final static CustomClassLoaderClasses bouncycastle = new CustomClassLoaderClasses("bouncycastle", "galranix-ext4.jar", new String[] {"org/bouncycastle/*"}, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_EMBEDDED_JAR,null);
    // Twelvemonkeys
    private final static CustomClassLoaderClasses twelvemonkeys = new CustomClassLoaderClasses("twelvemonkeys", "galranix-ext7.jar", new String[] {"com/twelvemonkeys/*"}, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER,null);
    // pdfbox
    private final static CustomClassLoaderClasses pdfbox = new CustomClassLoaderClasses("pdfbox", "galranix-ext5.jar", new String[] {"pdf/*"}, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER,null);
    // icu
    private final static CustomClassLoaderClasses icu = new CustomClassLoaderClasses("icu", "galranix-ext6.jar", new String[] {"com/renririx/icu/*","com/ibm/icu/*"}, null, CustomClassLoaderClasses.JAR_ALWAYS_USE_JARCLASSLOADER,null);

    /**
     * Puts the same six static instances into the map on every call, so state later set on them,
     * such as the jar location or the pruned jar-name list, is shared by every map they were added
     * to; an existing entry under the same title is replaced.
     */
    public static void addJars(HashMap<String, CustomClassLoaderClasses> m) {
        m.put(freehep.getJarTitle(), freehep);
        m.put(jfreechart.getJarTitle(), jfreechart);
        m.put(bouncycastle.getJarTitle(), bouncycastle);
        m.put(pdfbox.getJarTitle(), pdfbox);
        m.put(icu.getJarTitle(), icu);
        m.put(twelvemonkeys.getJarTitle(), twelvemonkeys);
    }
}
