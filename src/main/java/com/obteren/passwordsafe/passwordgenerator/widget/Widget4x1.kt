package com.obteren.passwordsafe.passwordgenerator.widget

/**
 * Implementation of App Widget functionality.
 */
class Widget4x1 : com.obteren.passwordsafe.passwordgenerator.widget.Widget() {
    init {
        // Reports this provider's width multiplier, 4, each time it is constructed.
        noteWidgetSize(4)
    }
}
