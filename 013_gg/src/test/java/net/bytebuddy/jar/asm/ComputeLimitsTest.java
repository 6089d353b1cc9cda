/*
 * Checks that ComputeLimits.checkNewIntArray refuses a length whose byte cost overflows or is
 * negative, and that after these refusals the whole 100-byte budget still buys an exact fit.
 */
package net.bytebuddy.jar.asm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ComputeLimitsTest {

  @Test
  void intArraysPastTheBudgetFailAndLeaveItWhole() {
    ComputeLimits limits = new ComputeLimits(100, 0);
    // 16 + 0x7FFFFFFC * 4 wraps to 0 in int arithmetic.
    assertThrows(LimitExceededException.class, () -> limits.checkNewIntArray(0x7FFFFFFC));
    // Under the same sum a negative length would cost 16 + (-1 * 4) = 12 bytes and fit the budget,
    // so it must be refused by a check other than the budget comparison.
    assertThrows(LimitExceededException.class, () -> limits.checkNewIntArray(-1));
    // 16 + 21 * 4 = 100 bytes, all of the budget.
    assertEquals(21, limits.checkNewIntArray(21).length);
  }
}
