package com.zenmelio;

/**
 * Air protocols of SLBthReader's tag records. No caller names one yet.
 */
public enum TagProtocol {
}
