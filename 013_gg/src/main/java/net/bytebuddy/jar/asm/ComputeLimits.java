package net.bytebuddy.jar.asm;

/** Tracks the remaining memory and operation budget and fails once it is used up. */
final class ComputeLimits {

  // Estimated size of an array object without its elements.
  private static final int ARRAY_HEADER_BYTES = 16;

  private int remainingBytes;
  private long remainingOperations;

  ComputeLimits(int maxBytes, long maxOperations) {
    this.remainingBytes = maxBytes;
    this.remainingOperations = maxOperations;
  }

  /**
   * Copies the budget still left, not the original maximums.
   */
  ComputeLimits(ComputeLimits limits) {
    this(limits.remainingBytes, limits.remainingOperations);
  }

  int[] checkNewIntArray(int length) {
    // Length 10 costs 16 + 10 * 4 = 56 bytes.
    long numBytes = ARRAY_HEADER_BYTES + length * 4L;
    // Negative lengths fail here too.
    if (length < 0 || numBytes > remainingBytes) {
      throw new LimitExceededException("Too many allocated bytes");
    }
    remainingBytes -= numBytes;
    return new int[length];
  }

  void checkNewOperations(int numOperations) {
    // Nothing is deducted when the check fails.
    if (numOperations > remainingOperations) {
      throw new LimitExceededException("Too many operations");
    }
    remainingOperations -= numOperations;
  }
}
