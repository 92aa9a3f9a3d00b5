package lib.scan.core.api;

/**
 * Maps engine symbology ids to names; implementations give static symbologyName(int, boolean).
 */
public interface SymbologyMapper {
}
