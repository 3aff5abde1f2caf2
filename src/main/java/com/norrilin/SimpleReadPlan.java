package com.norrilin;

/**
 * What a read looks for: a tag filter and an operation done on each tag. The sled has one
 * antenna and one protocol, so antennas, protocol and weight are taken and not kept.
 */
public class SimpleReadPlan {
	private final Gen2.Gen2TagFilter filter;
	private final TagOp op;

	/** Every tag, nothing but the EPC. */
	public SimpleReadPlan(int[] ants) {
		// No filter and no op means every tag, Gen2, with weight 0.
		this(ants, TagProtocol.TagProtocolE.Gen2, null, null, 0);
	}

	/** filter and op may be null. */
	public SimpleReadPlan(int[] ants, TagProtocol.TagProtocolE protocol, Gen2.Gen2TagFilter filter,
						  TagOp op, int weight) {
		// Null stays null; the read plan takes it as no filter and no operation.
		this.filter = filter;
		this.op = op;
	}

	public Gen2.Gen2TagFilter Filter() {
		return filter;
	}

	public TagOp Op() {
		return op;
	}
}
