package com.meldeto;

/**
 * The source of a list's rows. The checkout (ActionPopUp) declares a field of this type and leaves
 * it null; nothing reads rows through it.
 */
public class DataSource {
}
