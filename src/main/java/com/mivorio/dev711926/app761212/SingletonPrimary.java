package com.mivorio.dev711926.app761212;

/**
 * Singleton class for Primary
 */
public final class SingletonPrimary {

    /**
     * Private constructor prevents instantiation
     *
     */
    private SingletonPrimary() {
    }

    /**
     * Holder of the singleton instance
     */
    static final class PrimaryHolder {
        /**
         * SingletonPrimary singleton instance
         */
        public static final SingletonPrimary instance = new SingletonPrimary();
    }
}
