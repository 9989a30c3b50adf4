/*
 * Captures the generic FilledFieldCollection type for Gson deserialization of stored JSON.
 */
package unnamed

import com.google.gson.reflect.TypeToken

class FilledFieldCollectionType : TypeToken<FilledFieldCollection>()
