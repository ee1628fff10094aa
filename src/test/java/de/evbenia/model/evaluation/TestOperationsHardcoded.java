/*
 * Runs the expression parser and evaluator end to end through the shared ParametricTestHelper,
 * with one method per operator family: literals, text escapes, addition, dates, multiplication,
 * unary signs, and, or, not, relations and text alternatives. Most cases first call
 * toIndentedStringTest with the rule, its expected analysed form, the rule again and the expected
 * token list. They then call rightTest and assert on the value of the first returned element.
 * Error cases go through errorStringTest, whose token list attaches a braced error code to the
 * offending token, or through errorEvaluationTest, which compares an evaluation message. Within a
 * method the cases run in order and reuse the same local variables, with each value reassigned
 * before it is read.
 */
package de.evbenia.model.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Test;

/**
 * Tests operations between type. The hardcoded syntax Tree is used.
 */
public class TestOperationsHardcoded {
  /**
   * One helper instance serves every case of a method; JUnit 4 builds a new test-class instance
   * for each test method, so each method starts with a fresh helper.
   */
  ParametricTestHelper pm = new ParametricTestHelper();

  /**
   * Each literal kind is checked alone: the token list shows the name the lexer gives it, and the
   * evaluated value shows its Java type, because assertEquals with a boxed expectation also
   * compares classes.
   */
  @Test
  public void singleItem() {
    String rule;
    List<IElement> results;
    IElement result;

    // single number
    rule = "5";
    pm.toIndentedStringTest(rule,
        "5",
        "5",
        "[NUMBER:'5']");

    // Every case here reads only the first element of the list that rightTest returns; the integer
    // literal must come back as Integer 5.
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(5, result.getValue());

    // single decimal
    rule = "5.1";
    pm.toIndentedStringTest(rule,
        "5.1",
        "5.1",
        "[DECIMAL:'5.1']");
    results = pm.rightTest(rule); result = results.get(0);
    // The decimal literal evaluates to a Double, so the boxed 5.1 matches.
    assertEquals(5.1, result.getValue());  

    // single minus decimal
    rule = "-5.1";
    pm.toIndentedStringTest(rule,
        "-5.1",
        "-5.1",
    "[MINUS:'-', DECIMAL:'5.1']");  // in priority is a minus lower than an decimal, is tested
    // The minus and the decimal arrive as two tokens and are joined only at evaluation, giving
    // Double -5.1.
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-5.1, result.getValue());
    
    // single TEXT
    rule = "\"aaa\"";
    // The TEXT token keeps its surrounding quotes, while the value asserted below has them
    // stripped, so the rule "aaa" evaluates to aaa.
    pm.toIndentedStringTest(rule,
        "\"aaa\"",
        "\"aaa\"",
        "[TEXT:'\"aaa\"']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals("aaa", result.getValue());
    
    // single BOOL
    rule = "true";
    // true is its own TRUE token rather than a name, and it evaluates to Boolean true.
    pm.toIndentedStringTest(rule,
        "true",
        "true",
        "[TRUE:'true']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    

  }

  /**
   * Test escape of " in "".
   */
  @Test 
  public void textWithInlineEscape() {
    String rule;
    List<IElement> results;
    IElement result;
    
    // In Java source this literal is the rule " dd \"dd ", so the rule itself holds a backslash
    // before the inner quote; the lexer must keep the whole rule as one TEXT token instead of
    // ending it at that quote.
    rule = "\" dd \\\"dd \"";
    pm.toIndentedStringTest(rule,
        "\" dd \\\"dd \"",
        "\" dd \\\"dd \"",
        "[TEXT:'\" dd \\\"dd \"']");
    results = pm.rightTest(rule); result = results.get(0);
    // Evaluation removes the outer quotes and the escaping backslash and keeps the inner quote,
    // giving space, dd, space, quote, dd, space.
    assertEquals(" dd \"dd ", result.getValue());
    
    // Here the rule holds a backslash followed by t, which evaluation turns into a real tab
    // character, as the expected Java literal " dd \tdd " shows.
    rule = "\" dd \\tdd \"";
    pm.toIndentedStringTest(rule,
        "\" dd \\tdd \"",
        "\" dd \\tdd \"",
        "[TEXT:'\" dd \\tdd \"']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(" dd \tdd ", result.getValue());
  }
  
  
//Formatter: off
  /**
   * All expressions on basic level.
   * Tested: additive(+,-), bracket.
   * Not tested: references, function, boolean
   */
  @Test
  public void testAdditiveHardcoded(){
    String rule;
    String analysed;
    List<IElement> results;
    IElement result;

    // Additions and subtractions chain left to right: 4 + 2 = 6, 6 - 3 = 3, 3 + 5 = 8, and the
    // result stays an integer.
    rule ="4 + 2 - 3 + 5";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
          "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', NUMBER:'2', WS:' ', MINUS:'-', WS:' ', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'5']"
        );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(8, result.getValue());
    
    // The brackets do not change the sum, so the expected analysed form drops them while the third
    // argument keeps the rule as written; 3 + 4 + 5 = 12.
    rule = "(3 + 4) + 5";
    analysed = "3 + 4 + 5";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
    "[BRACKET_OPEN:'(', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', BRACKET_CLOSE:')', WS:' ', PLUS:'+', WS:' ', NUMBER:'5']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(12, result.getValue());
    
    // Brackets on the right side are dropped in the analysed form as well, since the sum is 12
    // either way.
    rule = "3 + (4 + 5)";
    analysed = "3 + 4 + 5";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
    "[NUMBER:'3', WS:' ', PLUS:'+', WS:' ', BRACKET_OPEN:'(', NUMBER:'4', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(12, result.getValue());
    
    // A text operand turns + into concatenation: the number 3 is appended as its digits, giving
    // aa3.
    rule = "\"aa\" + 3";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[TEXT:'\"aa\"', WS:' ', PLUS:'+', WS:' ', NUMBER:'3']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals("aa3", result.getValue());
    
    // Concatenation also works with the text on the right: 3 followed by aa gives 3aa.
    rule = "3 + \"aa\"";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[NUMBER:'3', WS:' ', PLUS:'+', WS:' ', TEXT:'\"aa\"']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals("3aa", result.getValue());
    
    // The token check uses the spaced rule, but evaluation runs on the unspaced form "aa"-3; with
    // text on the left, the minus is kept as a character, so the result is aa-3.
    rule = "\"aa\" - 3";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[TEXT:'\"aa\"', WS:' ', MINUS:'-', WS:' ', NUMBER:'3']");
    results = pm.rightTest("\"aa\"-3");    result = results.get(0);
    assertEquals("aa-3", result.getValue());
    
    // Both operands are integers, so the sum stays an IntegerElement: -5 + 3 = -2.
    rule = "-5 + 3";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[MINUS:'-', NUMBER:'5', WS:' ', PLUS:'+', WS:' ', NUMBER:'3']");
    results = pm.rightTest(rule); result = results.get(0);
    assertTrue(result instanceof IntegerElement);
    assertEquals(-2, result.getValue());
    
    // One decimal operand makes the result a DecimalElement.
    rule = "-5 + 3.2";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[MINUS:'-', NUMBER:'5', WS:' ', PLUS:'+', WS:' ', DECIMAL:'3.2']");
    results = pm.rightTest(rule); result = results.get(0);
    assertTrue(result instanceof DecimalElement);
    // A tolerance is used because the floating-point result of -5 + 3.2 need not equal the double
    // literal -1.8 exactly.
    assertTrue(Math.abs(-1.8 - (Double)result.getValue()) < 0.0000000001);
    
    // Once the chain holds text, its numbers are joined as digits rather than summed first: 3, 4
    // and aa give 34aa, not 7aa.
    rule = "3 + 4 + \"aa\"";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', WS:' ', PLUS:'+', WS:' ', TEXT:'\"aa\"']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals("34aa", result.getValue());
    
    // With the text first, each following number is appended in turn: aa, then 3, then 4, giving
    // aa34.
    rule = "\"aa\" + 3 + 4";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[TEXT:'\"aa\"', WS:' ', PLUS:'+', WS:' ', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals("aa34", result.getValue());
    
    // Here the brackets change the result, so the analysed form keeps them: 3 + 4 becomes 7 inside
    // the brackets before concatenation, giving 7aa instead of the 34aa of the unbracketed chain.
    rule = "(3 + 4) + \"aa\"";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[BRACKET_OPEN:'(', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', BRACKET_CLOSE:')', WS:' ', PLUS:'+', WS:' ', TEXT:'\"aa\"']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals("7aa", result.getValue());
    
    // Bracketed numbers on the right are also summed first: aa followed by 7 gives aa7.
    rule = "\"aa\" + (3 + 4)";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[TEXT:'\"aa\"', WS:' ', PLUS:'+', WS:' ', BRACKET_OPEN:'(', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', BRACKET_CLOSE:')']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals("aa7", result.getValue());
    
    // For text-only operands, concatenation gives aabbcc either way, so the brackets are dropped
    // in the analysed form.
    rule = "(\"aa\" + \"bb\") + \"cc\"";
    analysed = "\"aa\" + \"bb\" + \"cc\"";
    pm.toIndentedStringTest(rule,
        analysed,
        rule,
        "[BRACKET_OPEN:'(', TEXT:'\"aa\"', WS:' ', PLUS:'+', WS:' ', TEXT:'\"bb\"', BRACKET_CLOSE:')', WS:' ', PLUS:'+', WS:' ', TEXT:'\"cc\"']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals("aabbcc", result.getValue());
    
    // Integer 7 plus decimal 1.1 yields Double 8.1; the brackets are dropped because grouping does
    // not change the sum.
    rule = "(3 + 4) + 1.1";
    analysed = "3 + 4 + 1.1";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
    "[BRACKET_OPEN:'(', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', BRACKET_CLOSE:')', WS:' ', PLUS:'+', WS:' ', DECIMAL:'1.1']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(8.1, result.getValue());
    
    // The same sum with the decimal first, 1.1 + 7, also gives 8.1.
    rule = "1.1 + (3 + 4)";
    analysed = "1.1 + 3 + 4";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
    "[DECIMAL:'1.1', WS:' ', PLUS:'+', WS:' ', BRACKET_OPEN:'(', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(8.1, result.getValue());
    
    // Empty brackets leave the addition without a right operand; OPERAND_EXPECTED is attached to
    // the opening bracket, not to the plus.
    rule = "1 + ()";
    pm.errorStringTest(rule,
        rule,
        rule,
        "[NUMBER:'1', WS:' ', PLUS:'+', WS:' ', BRACKET_OPEN:'(' {OPERAND_EXPECTED}, BRACKET_CLOSE:')']");
  }
  
  /**
   * Test addition with Dates and functions.
   */
  @Test
  public void testAdditiveWithDate(){
    String rule;
    List<IElement> results;
    
    // The FUNCTION token spans the name and the opening bracket and is closed by a plain
    // BRACKET_CLOSE. Adding an integer to a date adds days: April 1 plus 2 formats as 03.04.2012
    // with the dd.MM.yyyy pattern, which shows that the month argument 4 means April.
    rule = "date(2012, 4, 1) + 2";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[FUNCTION:'date(', NUMBER:'2012', COMMA:',', WS:' ', NUMBER:'4', COMMA:',', WS:' ', NUMBER:'1', BRACKET_CLOSE:')', WS:' ', PLUS:'+', WS:' ', NUMBER:'2']");
    results = pm.rightTest(rule);
    // A date sum yields exactly one result element.
    assertEquals(1, results.size());
    assertEquals("03.04.2012",new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
    
    // Subtracting two dates gives the number of days between them as an integer: April 3 minus
    // April 1 is 2.
    rule = "date(2012, 4, 3) - date(2012, 4, 1)";
    pm.toIndentedStringTest(rule,
        rule,
        rule,
        "[FUNCTION:'date(', NUMBER:'2012', COMMA:',', WS:' ', NUMBER:'4', COMMA:',', WS:' ', NUMBER:'3', BRACKET_CLOSE:')', WS:' ', MINUS:'-', WS:' ', FUNCTION:'date(', NUMBER:'2012', COMMA:',', WS:' ', NUMBER:'4', COMMA:',', WS:' ', NUMBER:'1', BRACKET_CLOSE:')']");
    results = pm.rightTest(rule);
    assertEquals(1, results.size());
    assertEquals(2, results.get(0).getValue());
  }
  
  /**
   * Multiplication and division chain left to right; the result type depends on the operands and
   * on whether a division comes out whole.
   */
  @Test
  public void testMultiplicative(){
    String rule;
    String analysed;
    List<IElement> results;
    IElement result;
    
    // 4 * 2.0 = 8.0, then * 2 = 16.0, then / 8 = 2.0; the decimal operand keeps the result a
    // Double.
    rule = "4 * 2.0 * 2 / 8";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
          "[NUMBER:'4', WS:' ', MULT:'*', WS:' ', DECIMAL:'2.0', WS:' ', MULT:'*', WS:' ', NUMBER:'2', WS:' ', DIV:'/', WS:' ', NUMBER:'8']"
        );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(2.0, result.getValue());
    
    // Left-to-right grouping matters for division: (2 / 2) / 2 = 0.5, whereas 2 / (2 / 2) would be
    // 2. Dividing 1 by 2 gives decimal 0.5, not a truncated 0.
    rule = "2 / 2 / 2";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
          "[NUMBER:'2', WS:' ', DIV:'/', WS:' ', NUMBER:'2', WS:' ', DIV:'/', WS:' ', NUMBER:'2']"
        );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(0.5, result.getValue());
    
    // The leading minus binds to the first number only: -2 / 2 = -1, then / 2 = -0.5.
    rule = "-2 / 2 / 2";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[MINUS:'-', NUMBER:'2', WS:' ', DIV:'/', WS:' ', NUMBER:'2', WS:' ', DIV:'/', WS:' ', NUMBER:'2']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-0.5, result.getValue());
    
    rule = "-2 * 3";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[MINUS:'-', NUMBER:'2', WS:' ', MULT:'*', WS:' ', NUMBER:'3']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-6, result.getValue());
    
    // Brackets around a product are dropped in the analysed form, since multiplication groups
    // freely: -2 * 12 = -24.
    rule = "-2 * (3 * 4)";
    analysed = "-2 * 3 * 4";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
    "[MINUS:'-', NUMBER:'2', WS:' ', MULT:'*', WS:' ', BRACKET_OPEN:'(', NUMBER:'3', WS:' ', MULT:'*', WS:' ', NUMBER:'4', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-24, result.getValue());
    
    rule = "(-2 * 3) * 4";
    analysed = "-2 * 3 * 4";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
    "[BRACKET_OPEN:'(', MINUS:'-', NUMBER:'2', WS:' ', MULT:'*', WS:' ', NUMBER:'3', BRACKET_CLOSE:')', WS:' ', MULT:'*', WS:' ', NUMBER:'4']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-24, result.getValue());
    
    // A unary minus in front of brackets keeps the brackets in the analysed form; -2 * -12 = 24.
    rule = "-2 * -(3 * 4)";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[MINUS:'-', NUMBER:'2', WS:' ', MULT:'*', WS:' ', MINUS:'-', BRACKET_OPEN:'(', NUMBER:'3', WS:' ', MULT:'*', WS:' ', NUMBER:'4', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(24, result.getValue());
    
    // Brackets around single negative numbers are dropped: -2 / -2 = 1, then 1 / -2 = -0.5.
    rule = "-2 / (-2) / (-2)";
    analysed = "-2 / -2 / -2";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
    "[MINUS:'-', NUMBER:'2', WS:' ', DIV:'/', WS:' ', BRACKET_OPEN:'(', MINUS:'-', NUMBER:'2', BRACKET_CLOSE:')', WS:' ', DIV:'/', WS:' ', BRACKET_OPEN:'(', MINUS:'-', NUMBER:'2', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-0.5, result.getValue());

    // a bracketed multiplication after a division stays one divisor
    rule = "12 / (2 * 3)";
    // 12 / 6 = 2, and the expected value is Integer 2, so an exact division of integers keeps an
    // integer result, unlike 2 / 2 / 2 above.
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(2, result.getValue());

    // ERRORTEST:
    rule = "-2 / 0";
    // Division by zero is reported at evaluation, not parsing, so this case uses
    // errorEvaluationTest; the expected message starts with a newline and names the DIV0 text key.
    pm.errorEvaluationTest(rule,"\nERROR in : EvaluationTextes.DIV0.Text");
  }
  
  /**
   * Covers unary minus in front of numbers, brackets and function calls, and a leading plus that
   * is rejected.
   */
  @Test
  public void testUnary(){
    String rule;
    String analysed;
    List<IElement> results;
    IElement result;
    
    rule = "-2";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[MINUS:'-', NUMBER:'2']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-2, result.getValue());
    
    // A minus directly after an operator is unary: 3 + (-2) = 1.
    rule = "3 + -2";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[NUMBER:'3', WS:' ', PLUS:'+', WS:' ', MINUS:'-', NUMBER:'2']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(1, result.getValue());
    
    // The minus applies only to the bracket, not to the whole expression: -(7) + 5 = -2.
    rule = "-(3 + 4) + 5";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[MINUS:'-', BRACKET_OPEN:'(', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', BRACKET_CLOSE:')', WS:' ', PLUS:'+', WS:' ', NUMBER:'5']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-2, result.getValue());
    
    // Binary minus before a bracket subtracts the bracketed sum: 5 - 7 = -2.
    rule = "5 - (3 + 4)";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[NUMBER:'5', WS:' ', MINUS:'-', WS:' ', BRACKET_OPEN:'(', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-2, result.getValue());
    
    // The two minus signs cancel, so the analysed form rewrites the rule as 5 + 3 + 4, and the
    // value is 12.
    rule = "5 - -(3 + 4)";
    analysed = "5 + 3 + 4";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
    "[NUMBER:'5', WS:' ', MINUS:'-', WS:' ', MINUS:'-', BRACKET_OPEN:'(', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(12, result.getValue());
    
    // The minus negates the call result: sum(3, 4) = 7 gives -7.
    rule = "-sum(3, 4)";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[MINUS:'-', FUNCTION:'sum(', NUMBER:'3', COMMA:',', WS:' ', NUMBER:'4', BRACKET_CLOSE:')']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-7, result.getValue());

    // ERRORTEST:
    rule = "+ -2";
    // A leading plus has no unary meaning, so it is flagged LEFTSIDE_OPERAND_EXPECTED while the
    // following -2 tokenises normally.
    pm.errorStringTest(rule,
        rule,
        rule,
        "[PLUS:'+' {LEFTSIDE_OPERAND_EXPECTED}, WS:' ', MINUS:'-', NUMBER:'2']");
  }

  
  /**
   * Test the combination between addition and multiplication.
   */
  @Test
  public void testAdditiveMultiplicative(){
    // Checks that division binds tighter than addition and subtraction, and that brackets override
    // this.
    String rule;
    List<IElement> results;
    IElement result;
    
    // Each bracket is evaluated first: 4 + 3.0 - 1 = 6.0 and 1 + 1 = 2, then 6.0 / 2 = 3.0; here
    // the brackets matter and stay in the analysed form.
    rule = "(4 + 3.0 - 1) / (1 + 1)";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[BRACKET_OPEN:'(', NUMBER:'4', WS:' ', PLUS:'+', WS:' ', DECIMAL:'3.0', WS:' ', MINUS:'-', WS:' ', NUMBER:'1', BRACKET_CLOSE:')', WS:' ', DIV:'/', WS:' ', BRACKET_OPEN:'(', NUMBER:'1', WS:' ', PLUS:'+', WS:' ', NUMBER:'1', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(3.0, result.getValue());
    
    // Division comes first, 1 / 2 = 0.5, then 4 + 3.0 - 0.5 = 6.5.
    rule = "4 + 3.0 - 1 / 2";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', DECIMAL:'3.0', WS:' ', MINUS:'-', WS:' ', NUMBER:'1', WS:' ', DIV:'/', WS:' ', NUMBER:'2']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(6.5, result.getValue());
    
    
    // 3.0 - 1 = 2.0, then / 2 = 1.0, then 4 + 1.0 = 5.0.
    rule = "4 + (3.0 - 1) / 2";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', BRACKET_OPEN:'(', DECIMAL:'3.0', WS:' ', MINUS:'-', WS:' ', NUMBER:'1', BRACKET_CLOSE:')', WS:' ', DIV:'/', WS:' ', NUMBER:'2']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(5.0, result.getValue());
    
    // Both factors are negated before multiplying, so -2 * -3 = 6, then 6 + 4 = 10.
    rule = "-2 * -3 + 4";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[MINUS:'-', NUMBER:'2', WS:' ', MULT:'*', WS:' ', MINUS:'-', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'4']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(10, result.getValue());
    
    // A minus right after the division operator applies to the bracket: 1 / -(4) = -0.25.
    rule = "1 / -(1 + 3)";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
      "[NUMBER:'1', WS:' ', DIV:'/', WS:' ', MINUS:'-', BRACKET_OPEN:'(', NUMBER:'1', WS:' ', PLUS:'+', WS:' ', NUMBER:'3', BRACKET_CLOSE:')']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(-0.25,result.getValue());
  }
  
  /**
   * Tests logical and over literals, negation and relations; arithmetic binds tighter than
   * relations, and relations bind tighter than &.
   */
  @Test
  public void testAnd(){
    String rule;
    String analysed;
    List<IElement> results;
    IElement result;
    
    
    rule = "true & true";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[TRUE:'true', WS:' ', AND:'&', WS:' ', TRUE:'true']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    rule = "true & false";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[TRUE:'true', WS:' ', AND:'&', WS:' ', FALSE:'false']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    
    // The chain is false because at least one operand is false.
    rule = "true & false & false";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,  
    "[TRUE:'true', WS:' ', AND:'&', WS:' ', FALSE:'false', WS:' ', AND:'&', WS:' ', FALSE:'false']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    
    rule = "true & true & true";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[TRUE:'true', WS:' ', AND:'&', WS:' ', TRUE:'true', WS:' ', AND:'&', WS:' ', TRUE:'true']"
        );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    rule = "true & !false";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[TRUE:'true', WS:' ', AND:'&', WS:' ', NOT:'!', FALSE:'false']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    // Brackets around an and-chain are redundant and dropped in the analysed form.
    rule = "(true & false) & false";
    analysed = "true & false & false";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
     "[BRACKET_OPEN:'(', TRUE:'true', WS:' ', AND:'&', WS:' ', FALSE:'false', BRACKET_CLOSE:')', WS:' ', AND:'&', WS:' ', FALSE:'false']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    
    rule = "true & (false & false)";
    analysed = "true & false & false";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
     "[TRUE:'true', WS:' ', AND:'&', WS:' ', BRACKET_OPEN:'(', FALSE:'false', WS:' ', AND:'&', WS:' ', FALSE:'false', BRACKET_CLOSE:')']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    
    
    // The relations are evaluated before &: 3 > 2 is true and 5 = 6 is false, so the result is
    // false.
    rule = "3 > 2 & 5 = 6";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[NUMBER:'3', WS:' ', GT:'>', WS:' ', NUMBER:'2', WS:' ', AND:'&', WS:' ', NUMBER:'5', WS:' ', EQUALS:'=', WS:' ', NUMBER:'6']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    
    // 3 + 5 is computed before =, so 8 = 8 is true; "aaa" starts with "a" is also true, so the
    // result is true.
    rule = "3 + 5 = 8 & \"aaa\" >.. \"a\"";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', EQUALS:'=', WS:' ', NUMBER:'8', WS:' ', AND:'&', WS:' ', TEXT:'\"aaa\"', WS:' ', STARTS_WITH:'>..', WS:' ', TEXT:'\"a\"']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());

  }
  /**
   * Applies the bracket and precedence checks of testAnd to logical or.
   */
  @Test
  public void testOr(){
    String rule;
    String analysed;
    List<IElement> results;
    IElement result;
    
    
    rule = "true | false";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[TRUE:'true', WS:' ', OR:'|', WS:' ', FALSE:'false']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    rule = "false | false";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[FALSE:'false', WS:' ', OR:'|', WS:' ', FALSE:'false']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    
    rule = "true | false | false";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,  
    "[TRUE:'true', WS:' ', OR:'|', WS:' ', FALSE:'false', WS:' ', OR:'|', WS:' ', FALSE:'false']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    rule = "true | true | true";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
    "[TRUE:'true', WS:' ', OR:'|', WS:' ', TRUE:'true', WS:' ', OR:'|', WS:' ', TRUE:'true']"
        );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    rule = "(true | false) | false";
    analysed = "true | false | false";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
     "[BRACKET_OPEN:'(', TRUE:'true', WS:' ', OR:'|', WS:' ', FALSE:'false', BRACKET_CLOSE:')', WS:' ', OR:'|', WS:' ', FALSE:'false']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    rule = "true | (false | true)";
    analysed = "true | false | true";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
     "[TRUE:'true', WS:' ', OR:'|', WS:' ', BRACKET_OPEN:'(', FALSE:'false', WS:' ', OR:'|', WS:' ', TRUE:'true', BRACKET_CLOSE:')']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    // A bracket around a single literal is dropped in the analysed form.
    rule = "true | (false) | true";
    analysed = "true | false | true";
    pm.toIndentedStringTest(rule, 
        analysed,
        rule,
      "[TRUE:'true', WS:' ', OR:'|', WS:' ', BRACKET_OPEN:'(', FALSE:'false', BRACKET_CLOSE:')', WS:' ', OR:'|', WS:' ', TRUE:'true']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    
    // formula test:
    rule = "\"a\" = \"a\" | 5 < 2";
    // The relations bind tighter than |: "a" = "a" is true, so the or is true even though 5 < 2 is
    // false.
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
      "[TEXT:'\"a\"', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"a\"', WS:' ', OR:'|', WS:' ', NUMBER:'5', WS:' ', LT:'<', WS:' ', NUMBER:'2']"
    );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    // Both sides are false: "a" = "b" is false, and 5 < 2 is false.
    rule = "\"a\" = \"b\" | 5 < 2";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
      "[TEXT:'\"a\"', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"b\"', WS:' ', OR:'|', WS:' ', NUMBER:'5', WS:' ', LT:'<', WS:' ', NUMBER:'2']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
  }
  
/**
 * & binds tighter than |, so each rule splits into two and-groups joined by one |.
 */
@Test
  public void testAndOr(){
    String rule;
    List<IElement> results;
    IElement result;
    
    // Left group: 5 > 3, 6 = 6 and 8 = 8 are all true, so the result is true even though the right
    // group fails on 6 + 2 = 4.
    rule = "5 > 3 & 6 = 5 + 1 & 3 + 5 = 8 | 6 + 2 = 4 & 7 - 1 < 8 - 1";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[NUMBER:'5', WS:' ', GT:'>', WS:' ', NUMBER:'3', WS:' ', AND:'&', WS:' ', NUMBER:'6', WS:' ', EQUALS:'=', WS:' ', NUMBER:'5', WS:' ', PLUS:'+', WS:' ', NUMBER:'1', WS:' ', AND:'&', WS:' ', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', EQUALS:'=', WS:' ', NUMBER:'8', WS:' ', OR:'|', WS:' ', NUMBER:'6', WS:' ', PLUS:'+', WS:' ', NUMBER:'2', WS:' ', EQUALS:'=', WS:' ', NUMBER:'4', WS:' ', AND:'&', WS:' ', NUMBER:'7', WS:' ', MINUS:'-', WS:' ', NUMBER:'1', WS:' ', LT:'<', WS:' ', NUMBER:'8', WS:' ', MINUS:'-', WS:' ', NUMBER:'1']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    // The left group is true again, and the right group, 4 = 4 and 6 < 7, is true as well.
    rule = "5 > 3 & 6 = 5 + 1 & 3 + 5 = 8 | 6 - 2 = 4 & 7 - 1 < 8 - 1";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[NUMBER:'5', WS:' ', GT:'>', WS:' ', NUMBER:'3', WS:' ', AND:'&', WS:' ', NUMBER:'6', WS:' ', EQUALS:'=', WS:' ', NUMBER:'5', WS:' ', PLUS:'+', WS:' ', NUMBER:'1', WS:' ', AND:'&', WS:' ', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', EQUALS:'=', WS:' ', NUMBER:'8', WS:' ', OR:'|', WS:' ', NUMBER:'6', WS:' ', MINUS:'-', WS:' ', NUMBER:'2', WS:' ', EQUALS:'=', WS:' ', NUMBER:'4', WS:' ', AND:'&', WS:' ', NUMBER:'7', WS:' ', MINUS:'-', WS:' ', NUMBER:'1', WS:' ', LT:'<', WS:' ', NUMBER:'8', WS:' ', MINUS:'-', WS:' ', NUMBER:'1']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    // The left group fails on 5 = 3, but the right group, 4 = 4 & 6 < 7, is true, so the or yields
    // true.
    rule = "6 = 5 + 1 & 3 + 5 = 8 & 5 = 3 | 6 - 2 = 4 & 7 - 1 < 8 - 1";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[NUMBER:'6', WS:' ', EQUALS:'=', WS:' ', NUMBER:'5', WS:' ', PLUS:'+', WS:' ', NUMBER:'1', WS:' ', AND:'&', WS:' ', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', EQUALS:'=', WS:' ', NUMBER:'8', WS:' ', AND:'&', WS:' ', NUMBER:'5', WS:' ', EQUALS:'=', WS:' ', NUMBER:'3', WS:' ', OR:'|', WS:' ', NUMBER:'6', WS:' ', MINUS:'-', WS:' ', NUMBER:'2', WS:' ', EQUALS:'=', WS:' ', NUMBER:'4', WS:' ', AND:'&', WS:' ', NUMBER:'7', WS:' ', MINUS:'-', WS:' ', NUMBER:'1', WS:' ', LT:'<', WS:' ', NUMBER:'8', WS:' ', MINUS:'-', WS:' ', NUMBER:'1']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
  }

  
  /**
   * Tests negation with ! on literals and on brackets, and a stray & with no left operand.
   */
  @Test
  public void testBooleanUnary(){
    String rule;
    List<IElement> results;
    IElement result;
    
    rule = "!true";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[NOT:'!', TRUE:'true']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    
    rule = "true & !false";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[TRUE:'true', WS:' ', AND:'&', WS:' ', NOT:'!', FALSE:'false']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    // ! applies only to the bracket: !(false) = true, then true & true = true.
    rule = "!(true & false) & true";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[NOT:'!', BRACKET_OPEN:'(', TRUE:'true', WS:' ', AND:'&', WS:' ', FALSE:'false', BRACKET_CLOSE:')', WS:' ', AND:'&', WS:' ', TRUE:'true']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    rule = "true & !(true & false)";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
     "[TRUE:'true', WS:' ', AND:'&', WS:' ', NOT:'!', BRACKET_OPEN:'(', TRUE:'true', WS:' ', AND:'&', WS:' ', FALSE:'false', BRACKET_CLOSE:')']");
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(true, result.getValue());
    
    // !(true) = false, then false | false = false; the brackets stay because ! negates the whole
    // group.
    rule = "!(true | false) | false";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
        "[NOT:'!', BRACKET_OPEN:'(', TRUE:'true', WS:' ', OR:'|', WS:' ', FALSE:'false', BRACKET_CLOSE:')', WS:' ', OR:'|', WS:' ', FALSE:'false']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    
    rule = "false | !(true | false)";
    pm.toIndentedStringTest(rule, 
        rule,
        rule,
        "[FALSE:'false', WS:' ', OR:'|', WS:' ', NOT:'!', BRACKET_OPEN:'(', TRUE:'true', WS:' ', OR:'|', WS:' ', FALSE:'false', BRACKET_CLOSE:')']"
     );
    results = pm.rightTest(rule); result = results.get(0);
    assertEquals(false, result.getValue());
    

    // Without a left operand, the & is flagged BOOLEAN_EXPECTED, and the rest tokenises normally.
    rule = "& !true";
    pm.errorStringTest(rule,
        rule,
        rule,
        "[AND:'&' {BOOLEAN_EXPECTED}, WS:' ', NOT:'!', TRUE:'true']");
  }

/**
* Test all relations (not involving any logical operator).
*/
@Test
 public void testRelation(){
   String rule;
   String analysed;
   List<IElement> results;
   IElement result;
   
   // Both sides are computed before comparing, 9 < 8, which is false; the brackets on the right
   // are redundant and dropped in the analysed form.
   rule = "4 + 5 < (10 - 2)";
   analysed = "4 + 5 < 10 - 2";
   pm.toIndentedStringTest(rule, 
       analysed,
       rule,
       "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', LT:'<', WS:' ', BRACKET_OPEN:'(', NUMBER:'10', WS:' ', MINUS:'-', WS:' ', NUMBER:'2', BRACKET_CLOSE:')']"
     );
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   // Text compares by character order, and "aaa" is a prefix of "aaaa", so it sorts first.
   rule = "\"aaa\" < \"aaaa\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', LT:'<', WS:' ', TEXT:'\"aaaa\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "4 + 5 > 8";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', GT:'>', WS:' ', NUMBER:'8']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"aaa\" > \"aaaa\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', GT:'>', WS:' ', TEXT:'\"aaaa\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   // The texts compare as characters, so '2' is greater than '1'.
   rule = "\"2\" > \"1\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"2\"', WS:' ', GT:'>', WS:' ', TEXT:'\"1\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   // Digits inside text compare as characters, not as numbers: "11" against "2" compares '1' with
   // '2' first, so "11" > "2" is false.
   rule = "\"11\" > \"2\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"11\"', WS:' ', GT:'>', WS:' ', TEXT:'\"2\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   
   rule = "\"11\" > \"2\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"11\"', WS:' ', GT:'>', WS:' ', TEXT:'\"2\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   rule = "4 + 5 = 9";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', EQUALS:'=', WS:' ', NUMBER:'9']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"aaa\" = \"aaa\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"aaa\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"aaa\" = \"bbb\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"bbb\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   // <= holds on equality: 9 <= 9.
   rule = "4 + 5 <= 9";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', LTE:'<=', WS:' ', NUMBER:'9']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"aaa\" <= \"aaa\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', LTE:'<=', WS:' ', TEXT:'\"aaa\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "4 + 5 >= 10";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', GTE:'>=', WS:' ', NUMBER:'10']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   // "aaa" is a prefix of "aaab" and sorts first, so >= is false.
   rule = "\"aaa\" >= \"aaab\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', GTE:'>=', WS:' ', TEXT:'\"aaab\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   rule = "4 + 5 != 19";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'4', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', NOT_EQUALS:'!=', WS:' ', NUMBER:'19']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"aaa\" != \"bbb\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', NOT_EQUALS:'!=', WS:' ', TEXT:'\"bbb\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   // On numbers, >.. checks whether the digits on the left begin with the digits on the right:
   // 3455 begins with 34.
   rule = "3455 >.. 34";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'3455', WS:' ', STARTS_WITH:'>..', WS:' ', NUMBER:'34']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"abc\" >.. \"ab\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"abc\"', WS:' ', STARTS_WITH:'>..', WS:' ', TEXT:'\"ab\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   // !>.. is the negation: 3455 does not begin with 35, so the result is true.
   rule = "3455 !>.. 35";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'3455', WS:' ', NOT_STARTS_WITH:'!>..', WS:' ', NUMBER:'35']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"abc\" !>.. \"bc\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"abc\"', WS:' ', NOT_STARTS_WITH:'!>..', WS:' ', TEXT:'\"bc\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   
   // >..< checks containment: 45 occurs among the middle digits of 3455.
   rule = "3455 >..< 45";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'3455', WS:' ', CONTAINS:'>..<', WS:' ', NUMBER:'45']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "3455 !>..< 22";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'3455', WS:' ', NOT_CONTAINS:'!>..<', WS:' ', NUMBER:'22']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"aaa\" !>..< \"bbb\"";
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', NOT_CONTAINS:'!>..<', WS:' ', TEXT:'\"bbb\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   // 3455 ends with 55, so ..< is true.
   rule = "3455 ..< 55";  // endswith
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'3455', WS:' ', ENDS_WITH:'..<', WS:' ', NUMBER:'55']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   // 3455 does not end with 56, so ..< is false.
   rule = "3455 ..< 56";  // endswith
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'3455', WS:' ', ENDS_WITH:'..<', WS:' ', NUMBER:'56']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   // Decimals are matched by their written digits: 3455.54 ends with 5.54.
   rule = "3455.54 ..< 5.54";  // endswith
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[DECIMAL:'3455.54', WS:' ', ENDS_WITH:'..<', WS:' ', DECIMAL:'5.54']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"abc\" ..< \"bc\"";  // endswith
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"abc\"', WS:' ', ENDS_WITH:'..<', WS:' ', TEXT:'\"bc\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "3455 !..< 56";  // not endswith
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[NUMBER:'3455', WS:' ', NOT_ENDS_WITH:'!..<', WS:' ', NUMBER:'56']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   rule = "\"abc\" !..< \"ab\"";  // not endswith
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"abc\"', WS:' ', NOT_ENDS_WITH:'!..<', WS:' ', TEXT:'\"ab\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   // Containment ignores case: PLACARD holds ACA at its third to fifth letters, which matches acA.
   rule = "\"PLACARD\" >..< \"acA\"";  // contains
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"PLACARD\"', WS:' ', CONTAINS:'>..<', WS:' ', TEXT:'\"acA\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   // The negated form of the same case-insensitive match is false.
   rule = "\"PLACARD\" !>..< \"acA\"";  // not contains
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"PLACARD\"', WS:' ', NOT_CONTAINS:'!>..<', WS:' ', TEXT:'\"acA\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(false, result.getValue());
   
   
   
   // check case insensitive comparisons
   rule = "\"aaa\" = \"AAA\"";
   // Equality on text also ignores case, so aaa equals AAA.
   pm.toIndentedStringTest(rule, 
       rule,
       rule,
       "[TEXT:'\"aaa\"', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"AAA\"']");
   results = pm.rightTest(rule); result = results.get(0);
   assertEquals(true, result.getValue());
   
   
   /* ERROR CONDITION TESTS */
   
   // 1. missing leftside
   rule = " > 2";
   // With no left side, the > is flagged NOT_VALID_OPERATOR and the number 2 gets
   // OPERAND_TYPES_DONT_MATCH; the leading space remains a WS token.
   pm.errorStringTest(rule,
       rule,
       rule,
       "[WS:' ', GT:'>' {NOT_VALID_OPERATOR}, WS:' ', NUMBER:'2' {OPERAND_TYPES_DONT_MATCH}]");
   
   // 2. missing rightside
   rule = "2 != ";
   // The trailing space stays a WS token, and the missing right side is flagged on the !=
   // operator.
   pm.errorStringTest(rule,
       rule,
       rule,
       "[NUMBER:'2', WS:' ', NOT_EQUALS:'!=' {OPERAND_EXPECTED}, WS:' ']");
   
   // 3. too many relations without brackets
   rule = "1 > 2 = 3";
   // Two relations in a row without brackets are rejected, and the error is attached to the last
   // operand.
   pm.errorStringTest(rule,
       rule,
       rule,
       "[NUMBER:'1', WS:' ', GT:'>', WS:' ', NUMBER:'2', WS:' ', EQUALS:'=', WS:' ', NUMBER:'3' {NOT_ALLOWED_TOO_MANY_RELATIONS}]");
}
 
/**
* Test with escapes, hyphen and so on in relational expressions.
*/
 @Test
 public void testRelation2(){
   List<IElement> results;
   IElement result;
   String hyphenText = "\"150 \u2013 200\"";
   
    results = pm.rightTest(hyphenText + " !>..< \"- 200\"");
    result = results.get(0);
    // Index 5 of the Java string is the dash, after the quote at 0, the digits at 1 to 3 and the
    // space at 4; the char widens to long and equals 8211, the decimal value of U+2013.
    assertEquals(8211L, hyphenText.charAt(5));
    // With ASCII hyphen-minus on both sides, "150 - 200" contains "- 200", so the result is true.
    results = pm.rightTest("\"150 - 200\" >..< \"- 200\"");
    result = results.get(0);
    assertEquals(true, result.getValue());
 }


 /**
 * Several relations with date in it.
 */
  @Test
  public void testRelationWithDate() {
    // The date comparisons cross a month boundary, since April 1 2012 is after March 30 2012, and
    // each comparison yields exactly one Boolean element.
    List<IElement> results = null;
    results = pm.rightTest("date(2012,4,1) > date(2012,3,30)");
    assertEquals(1, results.size());
    assertEquals(true, results.get(0).getValue());
    // Two dates built from the same year, month and day are equal under =.
    results = pm.rightTest("date(2013,4,28) = date(2013,4,28)");
    assertEquals(1, results.size());
    assertEquals(true, results.get(0).getValue());
    results = pm.rightTest("date(2012,3,30) < date(2012,4,1)");
    assertEquals(1, results.size());
    assertEquals(true, results.get(0).getValue());
  }
  
  
  /**
   * A | inside the quoted text on the right of = or != separates alternatives; it is not the or
   * operator, because the lexer keeps it inside the TEXT literal.
   */
  @Test
  public void testEquationWithRightSideOr() {
    List<IElement> results = null;
    // aa matches the first alternative; the expected true requires the space before the bar to be
    // left out of that alternative.
    results = pm.rightTest("\"aa\" = \"aa | bb\"");
    assertEquals(1, results.size());
    assertEquals(true, results.get(0).getValue());
    
    // bb matches the second alternative, which follows the space after the bar.
    results = pm.rightTest("\"bb\" = \"aa | bb\"");
    assertEquals(1, results.size());
    assertEquals(true, results.get(0).getValue());
    
    // cc matches neither alternative, so != is true.
    results = pm.rightTest("\"cc\" != \"aa | bb\"");
    assertEquals(1, results.size());
    assertEquals(true, results.get(0).getValue());
    
    // != is false as soon as one alternative matches, and aa is the first.
    results = pm.rightTest("\"aa\" != \"aa | bb\"");
    assertEquals(1, results.size());
    assertEquals(false, results.get(0).getValue());
    
    // bb matches the second alternative, so != is false here too.
    results = pm.rightTest("\"bb\" != \"aa | bb\"");
    assertEquals(1, results.size());
    assertEquals(false, results.get(0).getValue());
  }
  
//Formatter: on    
}
