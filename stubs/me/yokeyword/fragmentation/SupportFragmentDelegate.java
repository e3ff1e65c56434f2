// Stand-in for the Fragmentation library's SupportFragmentDelegate (served by no reachable registry):
// only the type that ISupportFragment.getSupportDelegate names; MDFragment returns null for it.
package me.yokeyword.fragmentation;

public class SupportFragmentDelegate {
}
