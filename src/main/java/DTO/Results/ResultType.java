/*
 * Lists the outcomes a step, test or suite can take; the updateResult methods rank EXCEPTION above
 * ERROR above WARNING above OK.
 */
package DTO.Results;

public enum ResultType
{
    OK,
    WARNING,
    ERROR,
    EXCEPTION,
    SKIPPED
}
