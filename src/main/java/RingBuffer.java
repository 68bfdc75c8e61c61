/**
 * A circular byte store of capacity + 1 slots, filled by write and copyLast and read back in order
 * through its own readPos cursor. tail is the next write slot, and head marks the oldest byte
 * kept. Writing pushes head forward whenever it reaches it, so at most capacity bytes count as
 * held. copyLast repeats a run that starts distance bytes before tail.
 */
final class RingBuffer {
  private byte[] buffer;
  private int head = 0;
  private int tail = 0;
  private int readPos = 0; 

  public RingBuffer(int capacity) {
    this.buffer = new byte[capacity + 1];
  }

  public final boolean hasData() {
    // Data is left while the read cursor differs from tail.
    return this.readPos != this.tail;
  }

  
  public final int read() {
    // Returns -1 when nothing is left; stored bytes come back sign-extended, from -128 to 127.
    byte value = -1;
    if(this.readPos != this.tail) {
      value = this.buffer[this.readPos];
      this.readPos = (this.readPos + 1) % this.buffer.length;
    }

    return value;
  }

  
  private int available() {
    // Counts the bytes from head up to tail, wrapping: length 5, head 3 and tail 1 give 3.
    return (this.buffer.length - this.head + this.tail) % this.buffer.length;
  }

  
  private void writeChunk(byte[] data, int length) {
    int room = this.buffer.length - this.tail;
    int oldTail = this.tail;
    // A chunk that runs past the array end is written in two parts: with length 8, tail 6 and 4
    // bytes, slots 6 and 7 are filled, tail wraps to 0, then slots 0 and 1 follow.
    if(this.buffer.length - this.tail < length) {
      System.arraycopy(data, 0, this.buffer, this.tail, room);
      this.tail = (this.tail + room) % this.buffer.length;
      if(this.head > oldTail || this.head == this.tail) {
        this.head = (this.head + 1) % this.buffer.length;
      }

      int rest = length - room;
      System.arraycopy(data, length - rest, this.buffer, 0, rest);
      oldTail = this.tail;
      this.tail = (this.tail + rest) % this.buffer.length;
      if(this.head > oldTail || this.head == this.tail) {
        this.head = (this.tail + 1) % this.buffer.length;
      }
    } else {
      System.arraycopy(data, 0, this.buffer, this.tail, length);
      this.tail = (this.tail + length) % this.buffer.length;
      if(this.head > oldTail || this.head == this.tail) {
        this.head = (this.tail + 1) % this.buffer.length;
      }

    }
  }

  public final void copyLast(int distance, int length) {
    int start;
    int firstPart;
    // When distance is at least length, the source run is already written, so one copy suffices; a
    // negative start wraps to the array end.
    if(distance >= length) {
      start = this.tail - distance;
      byte[] chunk = new byte[length];
      if(start >= 0) {
        System.arraycopy(this.buffer, start, chunk, 0, length);
      } else {
        start += this.buffer.length;
        firstPart = Math.min(this.buffer.length - start, length);
        int rest = length - firstPart;
        System.arraycopy(this.buffer, start, chunk, 0, firstPart);
        if(rest > 0) {
          System.arraycopy(this.buffer, 0, chunk, firstPart, rest);
        }
      }

      this.writeChunk(chunk, length);
    } else {
      start = this.tail - distance;
      byte[] chunk = new byte[distance];
      if(start >= 0) {
        System.arraycopy(this.buffer, start, chunk, 0, distance);
      } else {
        start += this.buffer.length;
        firstPart = Math.min(this.buffer.length - start, distance);
        int rest = distance - firstPart;
        System.arraycopy(this.buffer, start, chunk, 0, firstPart);
        if(rest > 0) {
          System.arraycopy(this.buffer, 0, chunk, firstPart, rest);
        }
      }

      // For overlapping runs the distance-byte pattern repeats: with AB before tail, distance 2
      // and length 5 write AB, AB, then A.
      while(length > chunk.length) {
        this.writeChunk(chunk, chunk.length);
        length -= chunk.length;
      }

      this.writeChunk(chunk, length);
    }
  }

  public final void write(int value) {
    this.buffer[this.tail] = (byte)value;
    this.tail = (this.tail + 1) % this.buffer.length;
    // Catching up with head drops the oldest byte.
    if(this.head == this.tail) {
      this.head = (this.head + 1) % this.buffer.length;
    }

  }

  public final String toString() {
    String text = "[";
    if(this.available() > 0) {
      int i;
      for(i = 0; i < this.available() - 1; ++i) {
        text = text + this.buffer[(this.head + i) % this.buffer.length] + ", ";
      }

      text = text + this.buffer[(this.head + this.available() - 1) % this.buffer.length];
    }

    return text + "]";
  }
}
