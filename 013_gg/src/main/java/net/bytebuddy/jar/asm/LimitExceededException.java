/*
 * Unchecked exception that ComputeLimits throws once its byte or operation budget is used up.
 */
package net.bytebuddy.jar.asm;

public final class LimitExceededException extends RuntimeException {

  private static final long serialVersionUID = -1007650817078992929L;

  public LimitExceededException(String message) {
    super(message);
  }
}
