// Stand-in for the MoPub mediation SDK: the error codes the Belvovik adapters report.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    ADAPTER_CONFIGURATION_ERROR,
    CANCELLED,
    INTERNAL_ERROR,
    NETWORK_INVALID_STATE,
    NO_CONNECTION,
    NO_FILL,
    UNSPECIFIED,
    WARMUP
}
