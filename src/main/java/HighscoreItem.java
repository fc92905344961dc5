/**
 * One row of the top 5, as GameStore keeps it.
 */
public class HighscoreItem{
	int score;
	String name;
}
