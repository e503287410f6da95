/*
 * Lists the possible verdicts of a probe run. ProbeResult.isOk tests only for OK.
 */
package app.tunnel;

public enum ProbeVerdict { OK, TUNNEL_FAIL, NODE_FAIL, CORE_FAIL }
