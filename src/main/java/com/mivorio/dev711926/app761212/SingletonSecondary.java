package com.mivorio.dev711926.app761212;

/**
 * Singleton class for Secondary
 */
public final class SingletonSecondary {

    /**
     * Private constructor prevents instantiation
     *
     */
    private SingletonSecondary() {
    }

    /**
     * Holder of the singleton instance
     */
    static final class SecondaryHolder {
        /**
         * SingletonSecondary singleton instance
         */
        public static final SingletonSecondary instance = new SingletonSecondary();
    }
}
