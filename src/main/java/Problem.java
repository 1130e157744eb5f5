/**
 * Holds one drill problem: operands, operator, expected answer and score.
 */
final class Problem {

	protected int		left, right, answer, score;
	protected char		operator;

}
