// Stand-in for the Fragmentation library's ExtraTransaction (served by no reachable registry):
// only the type that ISupportFragment.extraTransaction names; MDFragment returns null for it.
package me.yokeyword.fragmentation;

public abstract class ExtraTransaction {
}
