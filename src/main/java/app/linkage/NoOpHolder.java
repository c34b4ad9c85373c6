package app.linkage;

/**
 * Tag type of the constructor ParamSignature keeps for its nested callers: it only tells that
 * constructor apart from the private one; no instance is ever made.
 */
final class NoOpHolder {
    private NoOpHolder() {
    }
}
