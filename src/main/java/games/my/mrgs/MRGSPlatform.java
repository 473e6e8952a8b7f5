/*
 * Names the store the app was installed from; MRGServiceParams carries one.
 */
package games.my.mrgs;

/** The store the app was installed from. */
public enum MRGSPlatform {
    ANDROID,
    SAMSUNG,
    HUAWEI,
    AMAZON
}
