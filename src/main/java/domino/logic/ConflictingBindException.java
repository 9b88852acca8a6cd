package domino.logic;

/**
 * A ConflictingBindException is thrown when trying to
 * bind a formula variable but a different value is
 * already bound to the variable.
 */
public class ConflictingBindException
  extends RuntimeException
{
  /** Construct without a message. */
  public ConflictingBindException()
  {
    // Unchecked, so attachTo() and useBonusSquare() can throw it without declaring it.
    super();
  }

  /**
   * Construct with a message.
   * @param detailMessage A message describing the exception.
   */
  public ConflictingBindException(String detailMessage)
  {
    super(detailMessage);
  }
}
