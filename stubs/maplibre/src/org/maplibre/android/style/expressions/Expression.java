// Stand-in for MapLibre Android's native renderer (stubs/maplibre): plain JVM code, no drawing, no tiles, no network.
package org.maplibre.android.style.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A style expression kept as its operator and arguments (never evaluated).
 */
public class Expression {

  /**
   * The operator and arguments are only stored. Unlike MapLibre's Expression, this stub has no
   * toArray and does not override toString to give the expression's JSON, so a built expression
   * cannot be read back or passed to a renderer.
   */
  private final String operator;
  private final Object[] arguments;

  Expression(String operator, Object... arguments) {
    this.operator = operator;
    this.arguments = arguments;
  }

  // Literals

  public static Expression literal(Number number) {
    return new Expression("literal", number);
  }

  public static Expression literal(String string) {
    return new Expression("literal", string);
  }

  public static Expression literal(Object[] array) {
    return new Expression("literal", (Object) array.clone());
  }

  public static Expression rgba(Number red, Number green, Number blue, Number alpha) {
    return new Expression("rgba", literal(red), literal(green), literal(blue), literal(alpha));
  }

  // Feature data

  public static Expression get(String key) {
    return new Expression("get", literal(key));
  }

  public static Expression geometryType() {
    return new Expression("geometry-type");
  }

  public static Expression lineProgress() {
    return new Expression("line-progress");
  }

  // Types and strings

  public static Expression toNumber(Expression input) {
    return new Expression("to-number", input);
  }

  public static Expression toString(Expression input) {
    return new Expression("to-string", input);
  }

  public static Expression toColor(Expression input) {
    return new Expression("to-color", input);
  }

  public static Expression concat(Expression... input) {
    return new Expression("concat", (Object[]) input);
  }

  public static Expression eq(Expression compareOne, Expression compareTwo) {
    return new Expression("==", compareOne, compareTwo);
  }

  // Ramps and matches

  public static Stop stop(Object stop, Object value) {
    return new Stop(stop, value);
  }

  public static Expression step(Expression input, Expression defaultOutput, Expression... stops) {
    List<Object> arguments = new ArrayList<>(Arrays.asList(input, defaultOutput));
    arguments.addAll(Arrays.asList(stops));
    return new Expression("step", arguments.toArray());
  }

  public static Expression match(Expression input, Expression defaultOutput, Stop... stops) {
    List<Object> arguments = new ArrayList<>();
    arguments.add(input);
    addStops(arguments, stops);
    arguments.add(defaultOutput);
    return new Expression("match", arguments.toArray());
  }

  public static Interpolator linear() {
    return new Interpolator("linear");
  }

  public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
    List<Object> arguments = new ArrayList<>(Arrays.asList(interpolation, number));
    addStops(arguments, stops);
    return new Expression("interpolate", arguments.toArray());
  }

  private static void addStops(List<Object> arguments, Stop[] stops) {
    for (Stop stop : stops) {
      arguments.add(asExpression(stop.input));
      arguments.add(asExpression(stop.output));
    }
  }

  private static Expression asExpression(Object value) {
    return value instanceof Expression ? (Expression) value : new Expression("literal", value);
  }

  /** An input/output pair of a match, step or interpolate. */
  public static class Stop {

    private final Object input;
    private final Object output;

    Stop(Object input, Object output) {
      this.input = input;
      this.output = output;
    }
  }

  /** The interpolation type of interpolate. */
  public static class Interpolator extends Expression {

    Interpolator(String operator, Object... arguments) {
      super(operator, arguments);
    }
  }
}
