package app.linkage;

class ByteCodec extends RowVisitor {
    private ByteWriter encoder;

    public ByteCodec(byte[] bytes) {
        super(bytes);
        encoder = new ByteWriter(bytes.length);
    }

    public byte[] finish() throws ParseException {
        parse();
        return encoder.toBytes();
    }

    @Override
    public void visitTable(int offset, int line, int[] addresses, int[] cpis) {
        encoder.writeTable(line, addresses, transformSource(addresses, cpis));
    }

    @Override
    public void visitOp(int address, int cpi) {
        encoder.writeOp(cpi);
    }

    @Override
    public void encodeMatrix(int offset, int opCodePos, int[] matches, int[] matchCpis,
            int[] addresses, int[] cpis) {
        encoder.writeLookupTable(opCodePos, matches,
                transformSource(matches, matchCpis), addresses,
                transformSource(addresses, cpis));
    }

    protected int[] transformSource(int[] addresses, int[] cpis) {
        return cpis;
    }

    @Override
    public void visitRef(int address, int opCodePos, int constantVal) {
        encoder.writeRef(opCodePos, constantVal);
    }

    @Override
    public void visitInstruction(int address, int opCodePos, int distIdx, int opCode) {
        encoder.writeInstruction(opCodePos, distIdx, transformDistance(distIdx, opCode));
    }

    protected int transformDistance(int opCodePos, int opCode) {
        return opCode;
    }

}
