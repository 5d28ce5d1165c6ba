// Stand-in for the SwipyRefreshLayout library's SwipyRefreshLayoutDirection
// (com.orangegangsters.github.swipyrefreshlayout.library), which no registry here serves: the edge a
// refresh was pulled from.
package com.orangegangsters.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
	TOP, BOTTOM, BOTH
}
