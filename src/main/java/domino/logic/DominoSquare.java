package domino.logic;

/**
 * A DominoSquare is a square of a DominoTree holding
 * one piece of content.
 */
public interface DominoSquare
{
  /**
   * @return This DominoSquare's content in its default representation.
   */
  public Object toDefaultRepresentation();
}
