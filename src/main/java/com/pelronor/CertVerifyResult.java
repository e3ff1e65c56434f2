package com.pelronor;

/**
 * Result of a certificate verification.
 */
public enum CertVerifyResult {
        /**
         * Reordering these constants changes their ordinal() and compareTo results.
         */
        SUCCESS,  // The certificate was verified successfully.
        FAILED,   // Verification failed with an unspecified reason.
        FAILED_CERTIFICATE_CHAIN_NOT_TRUSTED,  // Rejected by the certificate chain.
        ERROR_INVALID_PARAMETERS,  // Invalid input was provided.
        FAILED_USER_DEFINED_TRUST_ANCHOR,  // Rejected by a user-defined trust anchor.
        ERROR_COULD_NOT_GENERATE_SPKI_HASH;  // Generating the SPKI hash for the certificate server chain failed.

        private CertVerifyResult() {
        }
}
