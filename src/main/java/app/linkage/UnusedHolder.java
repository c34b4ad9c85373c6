package app.linkage;

/**
 * Declares no members, so its instances carry no state at all.
 */
class UnusedHolder {
}
