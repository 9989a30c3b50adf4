package unnamed

/**
 * Supplies the Type passed to fromJson in getMatchingDatasets.
 */
class FilledFieldCollectionType : TypeToken<FilledFieldCollection>()
