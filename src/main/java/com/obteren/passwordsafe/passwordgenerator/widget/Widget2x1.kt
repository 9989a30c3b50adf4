package com.obteren.passwordsafe.passwordgenerator.widget

/**
 * Implementation of App Widget functionality.
 */
class Widget2x1 : com.obteren.passwordsafe.passwordgenerator.widget.Widget() {
    init {
        // Reports this provider's width multiplier, 2, each time it is constructed.
        noteWidgetSize(2)
    }
}
