/*
 * A tab that can redraw itself from the stores; MainActivity.refreshAllTabs calls it on each tab.
 */
package com.dalnoren.hulitong.ui.main

interface Refreshable {
    fun refreshData()
}
