package app.loader

/**
 * The asset loader a web view was built with (see assetloader.AssetLoader).
 */
typealias MatrixAssetLoader = assetloader.AssetLoader
