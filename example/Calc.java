/*
 * Reads an integer expression from the first argument, parses it with a grammar of numbers,
 * parentheses, * and then + and -, prints the value, and on a parse failure prints the error tree
 * and exits with status 1. leftToRight builds each precedence level, and EXPRESSION ties the
 * levels into one recursive parser.
 */
import java.util.function.UnaryOperator;

import org.evdevia.parsercombinators.ParseException;
import org.evdevia.parsercombinators.Parser;
import org.evdevia.parsercombinators.ParserUtils;
import org.evdevia.parsercombinators.string.StringParser;

/**
 * Evaluates the integer expression given as the first argument, for example "2*(3+4)-5": whole
 * numbers, + - and *, with * binding tighter, each level left to right, and parentheses.
 */
public final class Calc {

  /**
   * operand (operator operand)*, applied from the left, so 10-2-3 is 5.
   */
  private static Parser<CharSequence, Integer> leftToRight(final Parser<CharSequence, Integer> operand,
      final Parser<CharSequence, Character> operator) {
    // Each step turns an operator and its right operand into a function of the left value; any
    // operator other than + or - multiplies.
    final Parser<CharSequence, UnaryOperator<Integer>> step = ParserUtils.and(
        (op, right) -> left -> op == '+' ? left + right : op == '-' ? left - right : left * right, operator, operand);
    // Folds the steps over the first operand: for 10-2-3 the value goes 10, 8, 5.
    return ParserUtils.and((first, steps) -> {
      int value = first;
      for (final UnaryOperator<Integer> s : steps) {
        value = s.apply(value);
      }
      return value;
    }, operand, ParserUtils.many(step));
  }

  /**
   * fixParser lets the parenthesised factor refer back to the whole expression before it is built.
   */
  private static final Parser<CharSequence, Integer> EXPRESSION = ParserUtils.fixParser(expression -> {
    final Parser<CharSequence, Integer> number = StringParser.regex("[0-9]+").map(m -> Integer.parseInt(m.group()));
    final Parser<CharSequence, Integer> factor = ParserUtils.or(number,
        ParserUtils.delimited(StringParser.single('('), expression, StringParser.single(')')));
    final Parser<CharSequence, Integer> term = leftToRight(factor, StringParser.single('*'));
    return leftToRight(term, ParserUtils.or(StringParser.single('+'), StringParser.single('-')));
  });

  public static void main(final String[] args) {
    try {
      // withEof makes the parse fail if anything follows the expression.
      System.out.println(StringParser.parseFinal(StringParser.withEof(EXPRESSION), args[0]));
    } catch (final ParseException e) {
      System.err.println(e.getMessage());
      System.exit(1);
    }
  }
}
