package com.obteren.passwordsafe.passwordgenerator.widget

/**
 * Implementation of App Widget functionality.
 */
class Widget3x1 : com.obteren.passwordsafe.passwordgenerator.widget.Widget() {
    init {
        // Reports this provider's width multiplier, 3, each time it is constructed.
        noteWidgetSize(3)
    }
}
