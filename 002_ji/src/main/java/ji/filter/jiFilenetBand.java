package ji.filter;

/**
 * Describes one band of a Filenet page image. Pages consist of a
 * number of 'bands', which may not be equal sized.
 */
class jiFilenetBand {
    /** size of band */
    int size = 0;

    /** height of band */
    int height = 0;

    /** format of a band, as an integer */
    int format = 0;

}
