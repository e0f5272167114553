/*
 * Holds one served theme: its display name, image URL and store package.
 */
package com.custom.theme

class Theme(val name: String, val image: String, val packageName: String)
