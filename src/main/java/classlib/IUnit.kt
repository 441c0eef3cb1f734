package classlib

import java.io.Serializable

/**
 * With no explicit serialVersionUID, the JVM derives one from the class shape, so adding or
 * renaming fields changes it. As a plain class, equals compares references.
 */
class IUnit: Serializable {
    /// The unit ID
    var id: Int? = null
    /// Unit identification number
    var lotNumber: String = ""
    /// Unit VIN number
    var vin: String? = null
    /// Unit description
    var description: String = ""
    /// Unit location
    var location: String? = null
    /// Client name
    var client: String = ""
    /// Type of the unit
    var unitType: String = ""
    /// Unit thumbnail URL
    var thumbnailURL: String? = null
    /// Unit loading images exist
    var loadingImagesExist: Boolean? = null
    /// Container ID
    var containerID: Int? = null
    /// Indicates if the unit is hazardous
    var hazardous: Boolean = false
    /// Indicates if the unit is hybrid
    var hybrid: Boolean = false
    /// Indicates if the unit is a hydrogen hybrid
    var hybridHydrogen: Boolean = false
}
