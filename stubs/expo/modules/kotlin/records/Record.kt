/* Stand-in for the Expo modules core host: a record is filled from a JavaScript object by its fields. */
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
