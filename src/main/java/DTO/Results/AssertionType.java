/*
 * Enumerates five kinds of assertion: string, numeric, boolean, integer and true.
 */
package DTO.Results;

public enum AssertionType {
    STRING,
    NUMERIC,
    BOOL,
    INTEGER,
    TRUE
}
