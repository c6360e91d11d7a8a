/*
 * Global tuning values; ServerLine passes FT_TIME to getData when awaiting a reply.
 */
package Azure.InfolabRXM;

public class Vars {
	public static int LB_SLICE = 1500;
	public static int FT_TIME = 15000;
	public static int PR_SLEEP = 250;
	public static int WF_SLEEP = 100;
}
