package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.Collections;
import java.util.List;

/**
 * Rule containing the find path for a single rule statement.
 *
 */
public class ParsedRule {

  /** The navigation path, if it could be found. */
  public final IOperand path;

  /** List containing potentially several error messages. Might be empty, but not {@code null} */
  public final List<RulePartition> errors;

  /**
   * Caches hold only non-null results, so a path that yields null is asked again on every call.
   */
  private TypeDefinition baseType;

  private TypeDefinition resultingType;

  private PropertyDefinition resultingPd;

  /**
   * Creates a rule segment containing a complete and check navigation segment.
   *
   * @param path navigation path
   */
  public ParsedRule(IOperand path) {
    this(path, Collections.emptyList());
  }

  /**
   * Creates a rule segment containing a navigation path and the errors found while parsing.
   *
   * @param path navigation path
   * @param errors potentially multiple errors while parsing.
   */
  public ParsedRule(IOperand path, List<RulePartition> errors) {
    this.path = path;
    // A null error list is replaced by an empty one, so hasErrors never meets null.
    this.errors = (errors != null) ? errors : Collections.emptyList();
  }

  public boolean hasErrors() {
    return !this.errors.isEmpty();
  }

  public IOperand getCorrectPath() {
    // Any error hides the path, so every derived getter and is...Rule check returns null or false
    // once an error exists.
    return (hasErrors()) ? null : path;
  }

  /**
   * Returns the base type of the calculated path.
   *
   * @return null is returned, when their was an error, of the first segment was wrong
   * @see de.evbenia.model.evaluation.entities.operands.IOperand#getBaseType()
   */
  public TypeDefinition getBaseType() {
    if (baseType != null) {
      return baseType;
    }
    final IOperand correctPath = getCorrectPath();
    if (correctPath != null) {
      baseType = correctPath.getBaseType();
      return baseType;
    }
    return null;
  }

  /**
   * Returns the resulting type of the calculated path.
   *
   * @return null is returned, if faulty
   * @see de.evbenia.model.evaluation.entities.operands.IOperand#getResultingType()
   */
  public TypeDefinition getResultingType() {
    if (resultingType != null) {
      return resultingType;
    }
    final IOperand correctPath = getCorrectPath();
    if (correctPath != null) {
      resultingType = correctPath.getResultingType();
      return resultingType;
    }
    return null;
  }

  /**
   * Returns the resulting property definition of the calculated path, if there is one. Might be
   * {@code null}.
   *
   * @return null, if there is no valid path found, and the property definition of the last segment.
   * @see de.evbenia.model.evaluation.entities.operands.IOperand#getResultingPropDef()
   */
  public PropertyDefinition getResultingPropDef() {
    if (resultingPd != null) {
      return resultingPd;
    }
    final IOperand correctPath = getCorrectPath();
    if (correctPath != null) {
      resultingPd = correctPath.getResultingPropDef();
      return resultingPd;
    }
    return null;
  }

  public boolean isTypeRule() {
    final IOperand path = getCorrectPath();
    // A type rule is a single type segment with no regular segment after it.
    if (path != null && path.isTypeSegment() && path.getNextRegularSegment() == null) {
      return true;
    }
    return false;
  }

  public boolean isNumericRule() {
    final IOperand path = getCorrectPath();
    if (path != null && path.isNumericType()) {
      return true;
    }
    return false;
  }

  public boolean isDateRule() {
    final IOperand path = getCorrectPath();
    if (path != null && path.isDateType()) {
      return true;
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ParsedRule)) {
      return false;
    }
    // With errors, only the same instance is equal; without them, two rules are equal when their
    // paths are, and their errors are not compared.
    if (hasErrors()) {
      return super.equals(obj);
    }
    return path.equals(((ParsedRule) obj).path);
  }

  @Override
  public int hashCode() {
    return (path != null) ? path.hashCode() : super.hashCode();
  }
}
