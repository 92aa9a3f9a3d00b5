/*
 * Scores a grid of 0/1 cells under four penalty rules and decides, for each of the eight mask
 * patterns, whether a cell is flipped. Each rule reads the cells through getCells and treats only
 * the value 1 as dark, so any other value counts as light. The four scores are computed
 * independently of one another.
 */
package qr.matrix;

/**
 * Utility class that implements mask penalty score calculations.
 */
final class PenaltyScorer {
    /**
     * Applies mask penalty rule 1 and returns the penalty. Finds repetitive cells with the same color and
     * gives penalty to them. Example: 00000 or 11111.
     */
    static int penaltyRuns( final ByteMatrix matrix ) {

        // Rows and columns are counted separately, so a cell can add to both sums.
        return countRunPenalty( matrix, true ) + countRunPenalty( matrix, false );
    }


    /**
     * Applies mask penalty rule 2 and returns the penalty. Find 2x2 blocks with the same color and give
     * penalty to them.
     */
    static int penaltyBlocks(
        final ByteMatrix matrix ) {

        int       penalty = 0;
        final byte[][] array   = matrix.getCells();
        final int     width   = matrix.getWidth();
        final int     height  = matrix.getHeight();

        // The loops stop one short of each edge so the right and lower neighbours exist.
        // Overlapping blocks each count, so a uniform 3x3 area scores 4 blocks, or 12.
        for( int y = 0; y < height - 1; ++y ) {

            final byte[] arrayY  = array[y];
            final byte[] arrayY1 = array[y + 1];

            for( int x = 0; x < width - 1; ++x ) {

                final int value = arrayY[x];

                if( (value == arrayY[x + 1]) && (value == arrayY1[x]) && (value == arrayY1[x + 1]) ) {

                    penalty++;
                }
            }
        }

        return 3 * penalty;
    }


    /**
     * Applies mask penalty rule 3 and returns the penalty. Finds consecutive cells of 00001011101 or
     * 10111010000.
     */
    static int penaltyFinderPatterns( final ByteMatrix matrix ) {

        int penalty = 0;

        final byte[][] array  = matrix.getCells();
        final int     width  = matrix.getWidth();
        final int     height = matrix.getHeight();

        for( int y = 0; y < height; ++y ) {

            for( int x = 0; x < width; ++x ) {

                final byte[] rowY = array[y];

                // Checks for 1011101 starting at x, plus four light cells before or after it. The
                // light ranges are clipped to the row, so a pattern at x = 0 passes on its left
                // side alone. The second test does the same down column x.
                if(
                    ((x + 6 < width) && (rowY[x] == 1) && (rowY[x + 1] == 0) && (rowY[x + 2] == 1) && (rowY[x + 3] == 1) && (rowY[x + 4] == 1) && (rowY[x + 5] == 0) &&
                        (rowY[x + 6] == 1) && (PenaltyScorer.isLightRange( rowY, x - 4, x ) || PenaltyScorer.isLightRange( rowY, x + 7, x + 11 ))) ) {

                    penalty++;
                }

                if(
                    ((y + 6 < height) && (array[y][x] == 1) && (array[y + 1][x] == 0) && (array[y + 2][x] == 1) && (array[y + 3][x] == 1) && (array[y + 4][x] == 1) &&
                        (array[y + 5][x] == 0) && (array[y + 6][x] == 1) &&
                        (PenaltyScorer.isLightColumnRange( array, x, y - 4, y ) || PenaltyScorer.isLightColumnRange( array, x, y + 7, y + 11 ))) ) {

                    penalty++;
                }
            }
        }

        return penalty * 40;
    }


    /**
     * Applies mask penalty rule 4 and returns the penalty. Calculates the ratio of dark cells and gives
     * penalty if the ratio is far from 50%. It gives 10 penalty for 5% distance.
     */
    static int penaltyBalance( final ByteMatrix matrix ) {

        int       darkCount = 0;
        final byte[][] array     = matrix.getCells();
        final int     width     = matrix.getWidth();
        final int     height    = matrix.getHeight();

        for( int y = 0; y < height; ++y ) {

            final byte[] arrayY = array[y];

            for( int x = 0; x < width; ++x ) {

                if( arrayY[x] == 1 ) {

                    darkCount++;
                }
            }
        }

        final int totalCells = width * height;

        // Integer steps: 45 dark of 100 gives |90-100| = 10, times 10 is 100, divided by 100 is 1,
        // times 10 gives 10. With 46 dark, 80 / 100 truncates to 0. An empty matrix divides by
        // zero and throws ArithmeticException.
        return Math.abs( (darkCount << 1) - totalCells ) * 10 / totalCells * 10;
    }


    private static boolean isLightRange( final byte[] array, final int from, final int to ) {

        final int start = Math.max( from, 0 );
        // The end is exclusive and clipped to the row length, so a range past the edge is shorter
        // or empty, and an empty range counts as light.
        final int end   = Math.min( to, array.length );

        for( int i = start; i < end; ++i ) {

            if( array[i] == 1 ) {

                return false;
            }
        }

        return true;
    }


    private static boolean isLightColumnRange( final byte[][] array, final int column, final int from, final int to ) {

        final int start = Math.max( from, 0 );
        final int end   = Math.min( to, array.length );

        for( int i = start; i < end; ++i ) {

            if( array[i][column] == 1 ) {

                return false;
            }
        }

        return true;
    }


    /**
     * Helper function for penaltyRuns. We need this for doing this calculation in both
     * vertical and horizontal orders respectively.
     */
    private static int countRunPenalty( final ByteMatrix matrix, final boolean isHorizontal ) {

        int    penalty = 0;
        byte previousValue;
        int    iLimit;
        int    jLimit;

        // For columns the limits swap, so i walks columns and j walks rows, matching array[j][i]
        // below.
        if( isHorizontal ) {

            iLimit = matrix.getHeight();
            jLimit = matrix.getWidth();
        }
        else {

            jLimit = matrix.getHeight();
            iLimit = matrix.getWidth();
        }

        final byte[][] array = matrix.getCells();

        for( int i = 0; i < iLimit; i++ ) {

            int numSameCells = 0;
            // Starting from -1 makes the first 0 or 1 cell open a new run.
            previousValue = -1;

            for( int j = 0; j < jLimit; j++ ) {

                final byte value = (isHorizontal ? array[i][j] : array[j][i]);

                if( value == previousValue ) {

                    numSameCells++;
                }
                else {

                    if( numSameCells >= 5 ) {

                        // A run of 5 costs 3 and each extra cell adds 1, so a run of 7 costs 5.
                        penalty += 3 + (numSameCells - 5);
                    }

                    numSameCells  = 1; // Include the cell itself.
                    previousValue = value;
                }
            }

            // A run that reaches the end of the line is scored here, since no differing cell
            // closes it.
            if( numSameCells >= 5 ) {

                penalty += 3 + (numSameCells - 5);
            }
        }

        return penalty;
    }


    static boolean isMaskSet( final int maskPattern, final int x, final int y ) {

        final boolean result;

        // Returns true where the chosen pattern's formula is zero; any pattern outside 0 to 7
        // throws IllegalArgumentException.
        switch( maskPattern ) {

            case 0 :

                result = ((y + x) & 0x1) == 0;
                break;

            case 1 :

                result = (y & 0x1) == 0;
                break;

            case 2 :

                result = x % 3 == 0;
                break;

            case 3 :

                result = (y + x) % 3 == 0;
                break;

            case 4 :

                // Addition binds tighter than &, so this is the parity of y/2 + x/3. For x = 3 and
                // y = 2 the sum is 2, so the mask is set.
                result = ((y / 2) + (x / 3) & 0x1) == 0;
                break;

            case 5 :

                result = ((y * x) & 0x1) + ((y * x) % 3) == 0;
                break;

            case 6 :

                result = ((((y * x) & 0x1) + ((y * x) % 3)) & 0x1) == 0;
                break;

            case 7 :

                result = ((((y + x) & 0x1) + ((y * x) % 3)) & 0x1) == 0;
                break;

            default :

                throw new IllegalArgumentException( "Invalid mask pattern: " + maskPattern );
        }

        return result;
    }
}
