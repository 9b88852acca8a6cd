package domino.logic;

/**
 * Thrown when an operation is not supported by a node
 * of the given type.
 */
public class IllegalNodeTypeException
  extends RuntimeException
{
  /** Construct without a message. */
  public IllegalNodeTypeException()
  {
    // Unchecked, so attachTo() overrides can throw it without changing the interface signature.
    super();
  }

  /**
   * Construct with a message.
   * @param detailMessage A message describing the exception.
   */
  public IllegalNodeTypeException(String detailMessage)
  {
    super(detailMessage);
  }
}
