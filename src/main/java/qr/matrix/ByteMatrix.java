/*
 * Row-major byte grid: cells is indexed [y][x], so every accessor takes x as the column and y as
 * the row. getCells hands out the live array, so writes through it show up in get and toString.
 */
package qr.matrix;

import java.util.Arrays;

/**
 * A class which wraps a 2D array of bytes. The default usage is signed. If you want to use it as a
 * unsigned container, it's up to you to do byteValue & 0xff at each location.
 */
public final class ByteMatrix {

    private final byte[][] cells;
    private final int       width;
    private final int       height;
    
    public ByteMatrix( final int width, final int height ) {

        this.cells  = new byte[height][width];
        this.width  = width;
        this.height = height;
    }


    public byte get( final int x, final int y ) {

        return this.cells[y][x];
    }


    public int getHeight() {

        return this.height;
    }


    public int getWidth() {

        return this.width;
    }


    @Override
    public String toString() {

        final StringBuilder result = new StringBuilder( 2 * this.width * this.height + 2 );

        for( int y = 0; y < this.height; ++y ) {

            final byte[] bytes = this.cells[y];

            for( int x = 0; x < this.width; ++x ) {

                // Only 0 and 1 print as digits. Any other value, such as -1, prints as two spaces
                // so the columns stay aligned.
                switch( bytes[x] ) {

                    case 0 :

                        result.append( " 0" );
                        break;

                    case 1 :

                        result.append( " 1" );
                        break;

                    default :

                        result.append( "  " );
                        break;
                }
            }

            result.append( '\n' );
        }

        return result.toString();
    }


    public void set( final int x, final int y, final int value ) {

        // The cast keeps the low 8 bits, so 255 is stored as -1 and 256 as 0.
        this.cells[y][x] = (byte)value;
    }

    public void setBit( final int x, final int y, final boolean value ) {

        // Stores 1 for true and 0 for false, the two values toString prints as digits.
        this.cells[y][x] = (byte)(value ? 1 : 0);
    }


    public void fill( final byte value ) {

        for( final byte[] block : this.cells ) {

            Arrays.fill( block, value );
        }
    }


    public byte[][] getCells() {

        return this.cells;
    }
}
