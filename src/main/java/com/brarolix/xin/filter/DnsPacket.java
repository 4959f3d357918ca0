package com.brarolix.xin.filter;

import java.util.Arrays;

import kotlin.text.Charsets;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stateless helper for building DNS replies and reading the queried name straight from raw query
 * bytes.
 */
public final class DnsPacket {
	public static final DnsPacket INSTANCE = new DnsPacket();

	private DnsPacket() {
	}

	/**
	 * The reply reuses the query's header and question, then appends one A record pointing at
	 * 0.0.0.0. The 0xC0 0x0C pointer refers to offset 12 of the copied message, where the question
	 * name starts, so the copy must begin at the DNS header.
	 */
	public final byte[] buildBlockedResponse(byte[] query, int offset, int length) {
		Intrinsics.checkNotNullParameter(query, "query");
		byte[] resp = Arrays.copyOfRange(query, offset, length + offset);

		// Flags: QR=1, RD=1, RA=1, RCODE=0
		resp[2] = (byte) 0x81;
		resp[3] = (byte) 0x80;

		// ANCOUNT = 1
		resp[6] = 0;
		resp[7] = 1;

		// 加入 Answer 记录
		byte[] answerRecord = new byte[]{
				(byte) 0xC0, (byte) 0x0C, // 指向 Question 里的域名 (压缩指针)
				0x00, 0x01,               // Type: A (1)
				0x00, 0x01,               // Class: IN (1)
				0x00, 0x00, 0x00, 0x3C,   // TTL: 60 秒
				0x00, 0x04,               // Data Length: 4
				0x00, 0x00, 0x00, 0x00    // IP地址: 0.0.0.0
		};

		// The answer must directly follow the question, so authority and additional records (such
		// as an EDNS OPT record) are dropped: NSCOUNT = ARCOUNT = 0 and the copy ends after QCLASS.
		resp[8] = 0; resp[9] = 0; resp[10] = 0; resp[11] = 0;
		int questionEnd = 12;
		while (resp[questionEnd] != 0) questionEnd += (resp[questionEnd] & 0xFF) + 1;
		resp = Arrays.copyOf(resp, questionEnd + 5);

		// The answer is always 16 bytes appended after the question. For example, a 29-byte query
		// becomes a 45-byte reply.
		int oldLen = resp.length;
		byte[] newResp = Arrays.copyOf(resp, oldLen + answerRecord.length);
		System.arraycopy(answerRecord, 0, newResp, oldLen, answerRecord.length);

		return newResp;
	}

	/**
	 * Low nibble 3 of byte 3 is RCODE NXDOMAIN. No record is added and ANCOUNT keeps the query's
	 * value.
	 */
	public final byte[] buildNxDomainResponse(byte[] query, int offset, int length) {
		Intrinsics.checkNotNullParameter(query, "query");
		byte[] resp = Arrays.copyOfRange(query, offset, length + offset);

		resp[2] = (byte) 0x81;
		resp[3] = (byte) 0x83;
		return resp;
	}

	/**
	 * Reads length-prefixed labels starting after the 12-byte header. For example, 7 "example" 3
	 * "com" 0 gives "example.com". Returns null for an empty (root) name, for a label running past
	 * the array end, or for any exception.
	 */
	public final String extractDomain(byte[] packet, int dnsOffset) {
		Intrinsics.checkNotNullParameter(packet, "packet");
		try {
			int pos = dnsOffset + 12;
			int len = packet.length;
			StringBuilder builder = new StringBuilder();

			while (pos < len) {
				int labelLen = packet[pos] & 0xFF;

				if (labelLen == 0) break;

				if (builder.length() > 0) builder.append('.');

				int nextPos = pos + 1 + labelLen;
				// Stops at truncated input instead of reading past the array end.
				if (nextPos > len) return null;

				String part = new String(packet, pos + 1, labelLen, Charsets.US_ASCII);
				builder.append(part);

				pos = nextPos;
			}

			return builder.length() == 0 ? null : builder.toString();
		} catch (Exception e) {
			return null;
		}
	}
}
