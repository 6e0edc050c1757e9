// Stand-in for the host platform's in-memory dataset column type.
package kd.bos.algo;

/** The type of a dataset column. Values are not converted on insert; Row getters convert on read. */
public final class DataType {

    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType StringType = new DataType("String");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
