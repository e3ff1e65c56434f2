// Stand-in for the Fragmentation library's FragmentAnimator (served by no reachable registry):
// only the type that ISupportFragment's animator methods name; MDFragment returns null for it.
package me.yokeyword.fragmentation.anim;

public class FragmentAnimator {
}
