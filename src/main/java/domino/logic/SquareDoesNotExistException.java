package domino.logic;

/**
 * Thrown when a requested square does not exist in a tree.
 */
public class SquareDoesNotExistException
  extends IllegalArgumentException
{
  /** Construct without a message. */
  public SquareDoesNotExistException()
  {
    // As a subclass of IllegalArgumentException, it is also caught by handlers for bad arguments.
    super();
  }

  /**
   * Construct with a message.
   * @param detailMessage A message describing the exception.
   */
  public SquareDoesNotExistException(String detailMessage)
  {
    super(detailMessage);
  }

}
