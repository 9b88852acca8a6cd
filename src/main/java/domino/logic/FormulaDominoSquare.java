package domino.logic;

/**
 * A DominoSquare holding a formula, which can be output
 * in infix, prefix or postfix notation.
 */
public interface FormulaDominoSquare
  extends DominoSquare
{
  /**
   * @return The formula in this square.
   */
  public Object toDefaultRepresentation();

  /**
   * @return The formula in this square in infix notation.
   */
  public String toInfixRepresentation();


  /**
   * @param assigner Assigns names to unbound variables.
   * @return The formula in this square in infix notation.
   */
  public String toInfixRepresentation( FormulaDominoTree.UnboundIdAssigner assigner );

  /**
   * @return The formula in this square in prefix notation.
   */
  public String toPrefixRepresentation();

  /**
   * @param assigner Assigns names to unbound variables.
   * @return The formula in this square in prefix notation.
   */
  public String toPrefixRepresentation( FormulaDominoTree.UnboundIdAssigner assigner );

  /**
   * @return The formula in this square in postfix notation.
   */
  public String toPostfixRepresentation();


  /**
   * @param assigner Assigns names to unbound variables.
   * @return The formula in this square in postfix notation.
   */
  public String toPostfixRepresentation( FormulaDominoTree.UnboundIdAssigner assigner );
}
