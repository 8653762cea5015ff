/* The payload records of the user-attribute calls, filled by Expo through their @Field properties. */
package unnamed

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

class RetenoUserAttributesPayload : Record {
    @Field var userId: String? = null
    @Field var userAttributes: Map<String, Any?>? = null
}

class RetenoMultiAccountUserAttributesPayload : Record {
    @Field var userId: String? = null
    @Field var userAttributes: Map<String, Any?>? = null
}

class RetenoAnonymousUserAttributes : Record {
    @Field var firstName: String? = null
    @Field var lastName: String? = null
    @Field var languageCode: String? = null
    @Field var timeZone: String? = null
}
