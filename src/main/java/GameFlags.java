/**
 * Two shared static values, a counter and a switch, both starting cleared.
 */
public final class GameFlags
{
  static int count = 0;
  static boolean enabled = false;
}
