package com.pelronor.microapplication;

public final class R {
    /**
     * Ensures that this class is never instantiated.
     */
    private R() { }

    /**
     * {@code string} class.
     */
    public static final class string {        private string() { }
        /**
         * Identifier of the {@code app_name} resource.
         */
        public static final int app_name = 0x7f0f001c;
    }
}
