/*
 * Names the kinds of test that a definition or a result can have, including None.
 */
package DTO;

public enum TestType
{
    Unit,
    Web,
    Rest,
    SD,
    None
}
