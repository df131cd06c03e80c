package com.elsadex.libs.spa.utils;

/**
 * The type Class util.
 */
public class ClassUtil {

    /**
     * Is class available boolean.
     *
     * @param className the class name
     * @return the boolean
     */
    public static boolean isClassAvailable(String className) {
        try {
            // Class.forName also runs the class's static initializers. Errors thrown there are not
            // caught here.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
