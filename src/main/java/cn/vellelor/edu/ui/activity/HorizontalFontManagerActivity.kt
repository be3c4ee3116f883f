/*
 * Reuses the whole font manager screen under its own activity class.
 */
package cn.vellelor.edu.ui.activity

class HorizontalFontManagerActivity : FontManagerActivity()
