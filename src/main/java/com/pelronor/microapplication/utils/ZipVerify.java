/*
 * Checks that a zip file carries a signed digest matching its own bytes. verify reads the whole
 * file into memory, finds the end-of-central-directory record through ZipUtils, and reads two ints
 * stored just before the central directory: the start and the length of a signature block. That
 * block holds a size-prefixed Base64 RSA ciphertext, which RsaUtil.verify opens with the public
 * key to get the expected digest. calSummary recomputes a digest over the bytes before the
 * signature block and the bytes from the central directory onward, hashing 2 MB blocks on a thread
 * pool through SHA256Util, and the two strings must match.
 */
package com.pelronor.microapplication.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class ZipVerify {

    private Context context;

    private static ZipVerify zipVerify;

    /**
     * Double-checked lock: only the first caller's context is stored, and contexts passed later
     * are ignored.
     */
    public static ZipVerify getInstance(Context context) {
        if (zipVerify == null) {
            synchronized(ZipVerify.class){
                if(zipVerify == null){
                    zipVerify = new ZipVerify(context);
                }
            }
        }
        return zipVerify;
    }

    private ZipVerify(Context context) {
        this.context = context;
    }


    /**
     * Returns true only when the recomputed digest equals the decrypted one; any exception,
     * whether I/O, parsing, key or padding, is caught and gives false.
     */
    public boolean verify(String publicKeyContent, String filePath) {
        try {
            File file = new File(filePath);
            InputStream in = new FileInputStream(file);
            long totalLength = in.available();
            // The whole file is buffered because the signature and both digest ranges are read at
            // arbitrary offsets.
            byte[] buffer = new byte[(int)totalLength];
            buffer = IOUtils.readFully(in, buffer.length);
            DataSource dataSource = new ByteBufferDataSource(ByteBuffer.wrap(buffer));
            in.close();

            Pair<ByteBuffer, Long> p = ZipUtils.findZipEndOfCentralDirectoryRecord(dataSource);
            //source 取到Central Directory 开始位置
            long cdOffSet = ZipUtils.getZipEocdCentralDirectoryOffset(p.getFirst());
            // The two 4-byte ints occupy the 8 bytes right before the central directory, so its
            // offset must be at least 8 and inside the file.
            if (cdOffSet < 8 || cdOffSet > buffer.length) {
                return false;
            }
            //根据cdOffSet 取到签名摘要开始位置与长度 获取签名摘要
            int summaryBeginIndex = dataSource.getByteBuffer(cdOffSet - 4, 4).getInt();
            int summaryLength = dataSource.getByteBuffer(cdOffSet - 8, 4).getInt();
            // The block must hold at least its 4-byte size prefix and end at or before the central
            // directory, and the long sum keeps the add from overflowing; e.g. start 1000 and
            // length 300 pass with cdOffSet 1300 but fail with 1299.
            if (summaryBeginIndex < 0 || summaryLength < 4
                    || (long) summaryBeginIndex + summaryLength > cdOffSet) {
                return false;
            }
            ByteBuffer buffer2 = dataSource.getByteBuffer(summaryBeginIndex, summaryLength);
            // The first 4 bytes give the ciphertext length; any bytes after it inside the block
            // are ignored.
            int summarySize = buffer2.getInt();
            if (summarySize < 0 || summarySize > buffer2.remaining()) {
                return false;
            }
            byte[] summaryBuffer = new byte[summarySize];
            buffer2.get(summaryBuffer);
            // The ciphertext bytes are read as Base64 text and decrypted with the public key,
            // giving the digest string written when the file was signed.
            String zipSummary = decrypt(new String(summaryBuffer), publicKeyContent);

            // decryptStr is the freshly computed digest; everything from the signature block start
            // up to the central directory, including the two location ints, is left out because
            // the signature cannot cover itself.
            String decryptStr = calSummary(dataSource, summaryBeginIndex, (int)cdOffSet, p.getSecond().intValue());
            return decryptStr.equals(zipSummary);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return false;
    }

    private String encrypt(String content, String privateKeyContent) throws Exception {
        return RsaUtil.sign(content, privateKeyContent);
    }

    private String decrypt(String content, String publicKeyContent) throws Exception {
        return RsaUtil.verify(content, publicKeyContent);
    }

    public String hashData(String data) {
        return SHA256Util.getSHA256(data.getBytes());
    }


    public String hashData(byte[] buffer) {
        return SHA256Util.getSHA256(buffer);
    }

    private String calSummary(DataSource dataSource, int summaryBeginIndex, int cdOffset, int eocdLength) throws Exception {
        //从头到summaryBeginIndex（签名位开始位置）摘要 + cdOffset到eocdLength摘要
        int part1Length = summaryBeginIndex == -1 ? cdOffset : summaryBeginIndex;
        int part2Index = cdOffset;
        // Part 2 runs from the central directory to the position given by the second value of the
        // record pair.
        int part2Length = eocdLength - part2Index;

        String part1Summary = calSummary(dataSource.getByteBuffer(0, part1Length));
        String part2Summary = calSummary(dataSource.getByteBuffer(part2Index,part2Length));

        // The two part digests are concatenated in order and hashed again, so the signer must use
        // the same ranges and the same order.
        return hashData(part1Summary + part2Summary);
    }

    private String calSummary(ByteBuffer data) {
        // 每块2MB
        int capacity = 1024 * 1024 * 2;
        ExecutorService fixedThreadPool = Executors.newFixedThreadPool(30);
        // One block more than the count of whole 2 MB blocks: 5 MB gives 3 blocks (2, 2 and 1 MB),
        // and exactly 4 MB also gives 3, the last one empty, whose hash still goes into the
        // result.
        int blockNum = (int) (data.capacity() / capacity) + 1;
        // Hashtable makes puts from worker threads synchronized; keys are block indexes so the
        // order can be rebuilt afterwards.
        final Map<Integer, String> blockSummaryData = new Hashtable<>();
        final CountDownLatch countDownLatch = new CountDownLatch(blockNum);
        for (int i = 0; i < blockNum; i++) {
            int start = i * capacity;
            //取到最后 如果超过最大位数 则取buffer最大位数
            int end = (i + 1) * capacity > data.capacity() ? data.capacity() : (i + 1) * capacity;
            ((Buffer) data).position(start);
            ((Buffer) data).limit(end);
            final BlockByteBuffer blockByteBuffer = new BlockByteBuffer(i, data.slice());
            fixedThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    byte[] bytes = new byte[blockByteBuffer.byteBuffer.capacity()];
                    blockByteBuffer.byteBuffer.get(bytes);
                    String summary = hashData(bytes);
                    blockSummaryData.put(blockByteBuffer.blockNum, summary);
                    // Counting down only after the put means await returns only once every block
                    // digest is in the map.
                    countDownLatch.countDown();
                }
            });
        }

        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Interruption becomes an unchecked exception, which verify catches and turns into
            // false.
            throw new RuntimeException(e.getMessage());
        }

        // A new 30-thread pool is created on each call and shut down here after all tasks finish.
        fixedThreadPool.shutdown();

        String allSummay = "";
        // Block digests are joined by index, not by completion order, so the result is the same on
        // every run.
        for (int i = 0; i < blockNum; i++) {
            allSummay += blockSummaryData.get(i);
        }

        String filesummay = hashData(allSummay);
        return filesummay;
    }

    /**
     * Pairs a block index with its slice so a worker can store its digest under the right
     * position.
     */
    class BlockByteBuffer {

        public BlockByteBuffer(int blockNum, ByteBuffer byteBuffer) {
            this.blockNum = blockNum;
            this.byteBuffer = byteBuffer;
        }

        private int blockNum;
        private ByteBuffer byteBuffer;
    }

    /**
     * A missing path returns quietly; for a directory, only its direct children are deleted and
     * the directory itself stays.
     */
    public void clearFile(String path){
        File file = new File(path);
        if(!file.exists()){
            return;
        }

        if(file.isDirectory()){
            for(File f : file.listFiles()){
                f.delete();
            }
        }else{
            file.delete();
        }
    }

}
