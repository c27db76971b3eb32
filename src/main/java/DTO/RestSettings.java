/*
 * Holds the base URL for REST calls; it stays null until assigned.
 */
package DTO;

public class RestSettings {
    public String BaseURL;
}
