/*
 * Defines three fixed screen values, Home, Reader and Settings, in declaration order.
 */
package app.calnotra

enum class Screen { Home, Reader, Settings }
